/*
 * Formats the current clock time and date as strings and passes every location call straight
 * through to GpsLocationProvider, whose callbacks deliver the results.
 */
package com.example.staffcamera

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All location work is delegated to [GpsLocationProvider].
 */
object LocationHelper {

    /**
     * Builds a new formatter on each call, in 24-hour form with the device's default locale, for
     * example 14:05.
     */
    fun getCurrentTime(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    fun getCurrentDate(): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

    /**
     * Joins time then date with one space; each part reads its own Date(), so a call made right at
     * midnight can combine the two days.
     */
    fun getCurrentDateTime(): String = "${getCurrentTime()} ${getCurrentDate()}"

    /**
     * Starts continuous location updates; pair with [stopTracking].
     */
    fun startTracking(context: Context, onResult: (overlay: String?, address: String?) -> Unit) =
        GpsLocationProvider.startTracking(context, onResult)

    /** Stop receiving location updates. */
    fun stopTracking(context: Context) = GpsLocationProvider.stopTracking(context)

    /**
     * On-demand location refresh.
     */
    fun forceRefresh(context: Context, onResult: (overlay: String?, address: String?) -> Unit) =
        GpsLocationProvider.forceRefresh(context, onResult)

    fun fetchLocationAndAddress(context: Context, onResult: (String?) -> Unit) =
        GpsLocationProvider.fetchAddress(context, onResult)

    fun fetchLocation(context: Context, onResult: (latLng: String?, address: String?) -> Unit) =
        GpsLocationProvider.fetchLocation(context, onResult)

}
