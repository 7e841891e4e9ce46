/*
 * Gives every item a null content type, so all items share one type.
 */
package com.dalnevan.app.ui.list

val NullContentType: (Any?) -> Nothing? = { _: Any? -> null }
