/*
 * A content-type function that returns null for any item it receives.
 */
package com.example.staffcamera

object NullContentTypeLambda : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
