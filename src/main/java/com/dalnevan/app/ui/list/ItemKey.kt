/*
 * Turns a per-item key function into a lookup by item index.
 */
package com.dalnevan.app.ui.list

class ItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {

  override fun invoke(index: Int): Any = key(items[index])
}
