/*
 * Maps an index to key(items[index]), adapting per-item keys to indices.
 */
package com.dalnevan.app.ui.detail

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
