/*
 * Returns null for every house, leaving the list to key items by position.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.House

internal object HouseNoKey : (House) -> Any? {

    override fun invoke(item: House): Any? {
        return null
    }
}
