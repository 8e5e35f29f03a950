// Stand-in for Google Play services' fused location provider (com.google.android.gms.location),
// whose host cannot run here: only the members that the app calls, handing on to the platform's
// android.location.LocationManager (GPS and network providers), so that a location the platform
// reports reaches the app.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(value: Long) = apply { minUpdateIntervalMillis = value }
        fun setMinUpdateDistanceMeters(value: Float) = apply { minUpdateDistanceMeters = value }

        // The platform provider has no batching or accuracy wait: these two are accepted as given.
        fun setWaitForAccurateLocation(value: Boolean) = this
        fun setMaxUpdateDelayMillis(value: Long) = this

        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

class CurrentLocationRequest private constructor(
    val priority: Int,
    val durationMillis: Long,
    val maxUpdateAgeMillis: Long
) {
    class Builder {
        private var priority = Priority.PRIORITY_HIGH_ACCURACY
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdateAgeMillis = 60_000L

        fun setPriority(value: Int) = apply { priority = value }
        fun setDurationMillis(value: Long) = apply { durationMillis = value }
        fun setMaxUpdateAgeMillis(value: Long) = apply { maxUpdateAgeMillis = value }

        fun build() = CurrentLocationRequest(priority, durationMillis, maxUpdateAgeMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Providers are picked once, when the client is made, so in this stub a provider enabled later
     * is never asked.
     */
    private val providers = locationManager.getProviders(true)
        .filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }

    /** The newest fix that any provider last reported, or null. */
    val lastLocation: Task<Location?>
        get() = Task<Location?>().also { it.setResult(newestKnownLocation()) }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        removeLocationUpdates(callback)
        listeners[callback] = listener
        val interval = maxOf(request.minUpdateIntervalMillis, 0L)
        // The fused provider uses the request's priority and intervalMillis to pick sources and
        // pace updates. This stub ignores both and asks each enabled GPS and network provider at
        // minUpdateIntervalMillis.
        providers.forEach {
            locationManager.requestLocationUpdates(it, interval, request.minUpdateDistanceMeters, listener, looper)
        }
        return Task<Void?>().also { it.setResult(null) }
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Task<Void?>().also { it.setResult(null) }
    }

    /**
     * A known fix no older than the request's max age, else the next fix any provider reports;
     * null when none comes within the request's duration.
     */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken): Task<Location?> {
        // The token is ignored here; with Play services, cancelling its source cancels the
        // returned task.
        val task = Task<Location?>()
        val known = newestKnownLocation()
        if (known != null && System.currentTimeMillis() - known.time in 0..request.maxUpdateAgeMillis) {
            task.setResult(known)
            return task
        }
        val handler = Handler(Looper.getMainLooper())
        lateinit var listener: LocationListener
        val finish = { location: Location? ->
            locationManager.removeUpdates(listener)
            handler.removeCallbacksAndMessages(listener)
            task.setResult(location)
        }
        listener = LocationListener { finish(it) }
        providers.forEach {
            locationManager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
        }
        if (request.durationMillis != Long.MAX_VALUE) {
            handler.postDelayed({ finish(null) }, listener, request.durationMillis)
        }
        return task
    }

    private fun newestKnownLocation(): Location? =
        providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }

    private companion object {
        val listeners = mutableMapOf<LocationCallback, LocationListener>()
    }
}
