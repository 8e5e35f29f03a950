/*
 * Turns fused-location fixes into two strings, a street address and a formatted coordinate line,
 * and hands them to callers on the main looper. startTracking registers one continuous update
 * callback and also asks for a quick last-known fix and a one-shot current fix; all of these go
 * into processNewLocation. forceRefresh asks for a brand-new fix and answers its own caller.
 * processNewLocation keeps reusing the cached address until the device moves 15 m or accuracy
 * improves sharply; otherwise resolveAddress looks up a new one. All state lives in this singleton
 * and is shared by its callers, so the most recently registered listener receives tracking results
 * until stopTracking clears it.
 */
package com.example.staffcamera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object GpsLocationProvider {
    /**
     * Used by isFreshEnough: at startup, a last-known fix older than 20 s is ignored.
     */
    private const val FRESH_LOCATION_MAX_AGE_MS = 20_000L

    /**
     * At startup, last-known fixes with a reported accuracy worse than 25 m are also ignored.
     */
    private const val GOOD_ACCURACY_METERS = 25f
    /**
     * Moving at least this far from where the cached address was resolved starts a new geocode.
     */
    private const val MIN_DISTANCE_CHANGE_FOR_GEOCODE = 15f
    /**
     * Latest formatted coordinates, set for every processed fix; forceRefresh returns them with
     * its fallback messages.
     */
    private var cachedCoordinates: String = ""

    /**
     * Receives (address, coordinates) from tracking. It is read at delivery time, so a later
     * startTracking call redirects results that are still pending.
     */
    private var activeListener: ((String, String) -> Unit)? = null

    /**
     * Example: lat -6.2, lng 106.8, alt 0.0 and accuracy 4.4f become "6.200000° S, 106.800000° E
     * (±4m)". Hemisphere letters replace the sign, an altitude of exactly 0.0 is treated as
     * missing, and accuracy is rounded to whole meters. Locale.US keeps the decimal separator a
     * dot.
     */
    fun formatCoordinates(
        lat: Double, 
        lng: Double, 
        alt: Double? = null, 
        accuracy: Float? = null
    ): String {
        val latDir = if (lat >= 0) "N" else "S"
        val lngDir = if (lng >= 0) "E" else "W"
        val absoluteLat = Math.abs(lat)
        val absoluteLng = Math.abs(lng)
        
        val altStr = if (alt != null && alt != 0.0) {
            String.format(Locale.US, " • Cao độ: %.1fm", alt)
        } else {
            ""
        }
        
        val accStr = if (accuracy != null && accuracy > 0) {
            String.format(Locale.US, " (±%.0fm)", accuracy)
        } else {
            ""
        }
        
        return String.format(
            Locale.US,
            "%.6f° %s, %.6f° %s%s%s",
            absoluteLat, latDir, absoluteLng, lngDir, altStr, accStr
        )
    }
    /**
     * Kept so that stopTracking can remove exactly this registration.
     */
    private var activeCallback: LocationCallback? = null
    /**
     * Updated through isBetterThan; at startup it only decides whether the last-known fix is still
     * used.
     */
    private var bestKnownLocation: Location? = null
    /**
     * Position that cachedAddress was resolved for; shouldReGeocode measures movement from here.
     */
    private var lastResolvedLocation: Location? = null
    private var cachedAddress: String? = null

    /**
     * A single thread, so pre-API-33 lookups run one at a time in submission order.
     */
    private val geocoderExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Address results and messages are posted through this to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fetches the location and passes only the address on.
     */
    fun fetchAddress(context: Context, onResult: (String) -> Unit) {
        // This starts tracking, so the caller keeps receiving addresses until stopTracking;
        // coordinates are dropped.
        fetchLocation(context) { addr, _ -> onResult(addr) }
    }

    /**
     * Starts real-time continuous location tracking.
     */
    fun startTracking(context: Context, onResult: (String, String) -> Unit) {
        val appContext = context.applicationContext
        activeListener = onResult

        if (!hasLocationPermission(appContext)) {
            // Without permission, the caller gets a status message with empty coordinates and no
            // update request is made.
            mainHandler.post { onResult("Chưa cấp quyền GPS", "") }
            return
        }

        // Dọn dẹp callback cũ trước khi đăng ký lại
        stopTracking(appContext)
        // stopTracking also clears activeListener, so it must be set again after that call.
        activeListener = onResult

        val fusedClient = LocationServices.getFusedLocationProviderClient(appContext)

        // A recent, accurate last-known fix gives an immediate result, but only if no fix has been
        // processed yet, so it cannot displace one from a live update.
        @Suppress("MissingPermission")
        fusedClient.lastLocation.addOnSuccessListener { location ->
            if (location != null && isFreshEnough(location)) {
                if (bestKnownLocation == null) {
                    processNewLocation(appContext, location, isInitial = true)
                }
            }
        }

        // High accuracy every 2 s, never faster than 1 s, for moves of at least 1 m, with batching
        // delayed by at most 3 s.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
            .setMinUpdateIntervalMillis(1_000L)
            .setMinUpdateDistanceMeters(1f)
            .setWaitForAccurateLocation(true)
            .setMaxUpdateDelayMillis(3_000L)
            .build()

        // Tạo callback mới cho các cập nhật vị trí liên tục
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val location = result.lastLocation ?: return
                processNewLocation(appContext, location)
            }
        }
        // Saved before registering so that stopTracking can remove it.
        activeCallback = callback

        @Suppress("MissingPermission")
        try {
            // Updates are delivered on the main looper. A registration failure is only logged, and
            // the one-shot request below still runs.
            fusedClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Lấy nhanh một vị trí hiện tại với độ chính xác cao
        val cancelSource = CancellationTokenSource()
        // One-shot fix that waits up to 8 s and may reuse a cached fix up to 5 s old.
        val currentLocationRequest = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(8_000L)
            .setMaxUpdateAgeMillis(5_000L)
            .build()

        @Suppress("MissingPermission")
        fusedClient.getCurrentLocation(currentLocationRequest, cancelSource.token)
            .addOnSuccessListener { location ->
                if (location != null) {
                    processNewLocation(appContext, location)
                }
            }
    }

    /**
     * Stops continuous location tracking.
     * Dùng appContext của context truyền vào để dọn dẹp.
     */
    fun stopTracking(context: Context) {
        val appContext = context.applicationContext
        val callback = activeCallback
        if (callback != null) {
            try {
                val client = LocationServices.getFusedLocationProviderClient(appContext)
                // Removal uses the same callback object registered in startTracking. Errors are
                // only logged, and the fields are cleared anyway.
                client.removeLocationUpdates(callback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        activeCallback = null
        activeListener = null
    }

    /**
     * Force a fresh high-accuracy location bypass the cache.
     */
    @SuppressLint("MissingPermission")
    fun forceRefresh(context: Context, onResult: (String, String) -> Unit) {
        val appContext = context.applicationContext
        if (!hasLocationPermission(appContext)) {
            mainHandler.post { onResult("Chưa cấp quyền GPS", "") }
            return
        }
        // Leaves the tracking registration and activeListener untouched.
        val fusedClient = LocationServices.getFusedLocationProviderClient(appContext)
        val cancelSource = CancellationTokenSource()
        // A max update age of 0 rules out any cached fix; the request waits up to 10 s for a new
        // one.
        val req = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(10_000L)
            .setMaxUpdateAgeMillis(0L)
            .build()

        fusedClient.getCurrentLocation(req, cancelSource.token)
            .addOnSuccessListener { location ->
                if (location != null) {
                    // forceGeocode skips the cached-address shortcut, and passing onResult sends
                    // the answer to this caller instead of activeListener.
                    processNewLocation(appContext, location, forceGeocode = true, onResult = onResult)
                } else {
                    // With no fix, the caller gets the last address (or a message) together with
                    // the last coordinates, which may be empty.
                    mainHandler.post { onResult(cachedAddress ?: "Không thể lấy vị trí GPS chính xác", cachedCoordinates) }
                }
            }
            .addOnFailureListener {
                mainHandler.post { onResult(cachedAddress ?: "Không thể kết nối GPS", cachedCoordinates) }
            }
    }

    /**
     * Identical to startTracking, including replacing the active listener.
     */
    fun fetchLocation(context: Context, onResult: (String, String) -> Unit) {
        startTracking(context, onResult)
    }

    /**
     * Every fix, from any source, passes through here. Coordinates are always refreshed; then
     * either the cached address is reused or a geocode starts.
     */
    private fun processNewLocation(context: Context, location: Location, isInitial: Boolean = false, forceGeocode: Boolean = false, onResult: ((String, String) -> Unit)? = null) {
        // Generate and store formatted coordinates
        val coords = formatCoordinates(
            location.latitude, 
            location.longitude, 
            if (location.hasAltitude()) location.altitude else null, 
            if (location.hasAccuracy()) location.accuracy else null
        )
        cachedCoordinates = coords
        
        // The best fix only records quality; the incoming location is the one that gets geocoded.
        val currentBest = bestKnownLocation
        if (currentBest == null || isBetterThan(location, currentBest)) {
            bestKnownLocation = location
        }

        // Reuse path: the call is not forced, an address exists, and the device has neither moved
        // 15 m nor gained a large accuracy improvement. The old address is sent with the new
        // coordinates.
        if (!forceGeocode && cachedAddress != null && !shouldReGeocode(location)) {
            val activeAddr = cachedAddress ?: "Đang lấy địa chỉ..."
            mainHandler.post { activeListener?.invoke(activeAddr, coords) }
            return
        }

        resolveAddress(context, location) { resolvedAddr ->
            // The address may come on the geocoder's thread; the shared state is set on the main
            // thread, where it is read.
            mainHandler.post {
                cachedAddress = resolvedAddr
                lastResolvedLocation = location
                // A forced refresh answers its own caller; otherwise the listener is read at
                // delivery time, so results go to whoever registered last.
                (onResult ?: activeListener)?.invoke(resolvedAddr, coords)
            }
        }
    }

    private fun shouldReGeocode(newLoc: Location): Boolean {
        // If no address has been resolved yet, a geocode is always needed.
        val lastRes = lastResolvedLocation ?: return true
        val distanceMoved = newLoc.distanceTo(lastRes)
        if (distanceMoved >= MIN_DISTANCE_CHANGE_FOR_GEOCODE) return true

        // Example: the address was resolved at 40 m accuracy, the new fix has 10 m and the device
        // moved 5 m. This returns true even though the move is under 15 m.
        if (lastRes.hasAccuracy() && newLoc.hasAccuracy() && lastRes.accuracy > 30f && newLoc.accuracy <= 12f) return true

        return false
    }

    private fun hasLocationPermission(context: Context): Boolean {
        // Either fine or coarse permission is enough to proceed.
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    private fun isFreshEnough(location: Location): Boolean {
        val ageMs = System.currentTimeMillis() - location.time
        // Rejects fixes older than 20 s and fixes stamped in the future (negative age). Example: a
        // fix 12 s old at 30 m passes here but fails the accuracy check below.
        if (ageMs !in 0..FRESH_LOCATION_MAX_AGE_MS) return false
        // A fix without an accuracy value passes.
        return !location.hasAccuracy() || location.accuracy <= GOOD_ACCURACY_METERS
    }

    private fun isBetterThan(location: Location, other: Location): Boolean {
        // A fix more than 30 s newer always wins, and one more than 30 s older always loses.
        val timeDelta = location.time - other.time
        when {
            timeDelta > TimeUnit.SECONDS.toMillis(30) -> return true
            timeDelta < -TimeUnit.SECONDS.toMillis(30) -> return false
        }

        // A missing accuracy counts as 100 m.
        val locationAccuracy = if (location.hasAccuracy()) location.accuracy else 100f
        val otherAccuracy = if (other.hasAccuracy()) other.accuracy else 100f
        val accuracyDelta = locationAccuracy - otherAccuracy
        val locationIsMoreAccurate = accuracyDelta < 0
        val locationIsNewer = timeDelta > 0
        val locationIsSignificantlyLessAccurate = accuracyDelta > 200

        // Example: a fix 10 s newer at 50 m against one at 20 m gives a delta of 30. It is not
        // more accurate, but it is newer and not over 200 m worse, so it wins. Equal time and
        // equal accuracy give false.
        return when {
            locationIsMoreAccurate -> true
            locationIsNewer && !locationIsSignificantlyLessAccurate -> true
            else -> false
        }
    }

    private fun resolveAddress(context: Context, location: Location, onResult: (String) -> Unit) {
        val lat = location.latitude
        val lng = location.longitude
        // Used when no geocoder exists, the lookup returns no result, or the result has no address
        // line.
        val fallbackResult = String.format(Locale.US, "Tọa độ: %.6f, %.6f", lat, lng)

        // onResult can run on the calling thread here, on the geocoder's callback thread for API
        // 33+, or on the executor thread otherwise. This is why processNewLocation posts to the
        // main looper.
        if (!Geocoder.isPresent()) {
            onResult(fallbackResult)
            return
        }

        try {
            // Asks for addresses in Vietnamese, and only the first result's first address line is
            // used.
            val geocoder = Geocoder(context, Locale.forLanguageTag("vi-VN"))
            // API 33 and above use the listener-based getFromLocation; older levels run the
            // blocking call on the executor.
            if (Build.VERSION.SDK_INT >= 33) {
                geocoder.getFromLocation(lat, lng, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) {
                        val formatted = addresses.firstOrNull()?.let { cleanAddressLine(it.getAddressLine(0)) } ?: fallbackResult
                        onResult(formatted)
                    }

                    // As on older APIs, a failed lookup keeps the previous address, else the raw
                    // coordinates.
                    override fun onError(errorMessage: String?) {
                        onResult(cachedAddress ?: "$fallbackResult (Lỗi dịch địa chỉ)")
                    }
                })
            } else {
                // Geocoder đồng bộ chạy trên luồng nền
                geocoderExecutor.execute {
                    try {
                        @Suppress("DEPRECATION")
                        val results = geocoder.getFromLocation(lat, lng, 1)
                        val res = results?.firstOrNull()?.let { cleanAddressLine(it.getAddressLine(0)) } ?: fallbackResult
                        onResult(res)
                    } catch (e: Exception) {
                        onResult(cachedAddress ?: "$fallbackResult (Lỗi dịch địa chỉ)")
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures while creating the geocoder or starting the request. Like the other
            // failure paths, it keeps the previous address if there is one.
            onResult(cachedAddress ?: "$fallbackResult (Lỗi dịch địa chỉ)")
        }
    }

    private fun cleanAddressLine(raw: String?): String? {
        // A null address line gives null, so callers fall back to the coordinate string.
        val value = raw?.trim() ?: return null
        // Removes a leading token of 4–8 uppercase letters or digits, a '+', and 2–4 more, plus
        // any comma and spaces after it. Example: "AB12+CD3, Main St" becomes "Main St". Lowercase
        // tokens are left unchanged.
        return value.replace(Regex("^[0-9A-Z]{4,8}\\+[0-9A-Z]{2,4}\\s*,?\\s*"), "").trim()
    }
}
