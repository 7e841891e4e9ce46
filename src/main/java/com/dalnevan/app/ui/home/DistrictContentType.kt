/*
 * Turns a per-district content-type function into a lookup by index, which must lie within items.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.DistrictStat

internal class DistrictContentType(private val contentType: ((DistrictStat) -> Any?), private val items: List<DistrictStat>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
