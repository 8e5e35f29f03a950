/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.example.staffcamera

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType.invoke(items[it])
}
