/*
 * Maps a list index to that house's content type through contentType.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.House

internal class HouseContentType(private val contentType: ((House) -> Any?), private val items: List<House>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
