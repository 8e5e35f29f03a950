// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), which is not
// served here: only the members that the app calls. A Task completes once; its listeners run on
// the main thread, also when they are added after completion.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var complete = false
    private var result: T? = null
    private var failure: Exception? = null
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        successListeners += listener
        if (complete) deliver()
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        failureListeners += listener
        if (complete) deliver()
    }

    internal fun setResult(value: T) = finish(value, null)

    internal fun setException(e: Exception) = finish(null, e)

    private fun finish(value: T?, e: Exception?) {
        // A second result is silently dropped; the real TaskCompletionSource.setResult throws
        // instead.
        if (complete) return
        complete = true
        result = value
        failure = e
        deliver()
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver() {
        val error = failure
        val successes = successListeners.toList().also { successListeners.clear() }
        val failures = failureListeners.toList().also { failureListeners.clear() }
        mainHandler.post {
            if (error == null) successes.forEach { it.onSuccess(result as T) }
            else failures.forEach { it.onFailure(error) }
        }
    }
}

/** Accepted where the app passes one; the app never cancels. */
class CancellationToken internal constructor()

class CancellationTokenSource {
    val token = CancellationToken()
}
