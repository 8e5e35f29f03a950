/*
 * Maps a list index to the key function's result for that item.
 */
package com.example.staffcamera

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = key.invoke(items[it])
}
