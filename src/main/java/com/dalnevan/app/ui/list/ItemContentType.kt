/*
 * Turns a per-item content-type function into a lookup by item index.
 */
package com.dalnevan.app.ui.list

class ItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = contentType(items[index])
}
