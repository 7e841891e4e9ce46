/*
 * Maps a list index to that house's key through the supplied key function.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.House

internal class HouseKey(private val key: ((House) -> Any?), private val items: List<House>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
