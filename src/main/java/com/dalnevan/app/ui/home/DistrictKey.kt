/*
 * Turns a per-district key function into a key lookup by list index.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.DistrictStat

internal class DistrictKey(private val key: ((DistrictStat) -> Any?), private val items: List<DistrictStat>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
