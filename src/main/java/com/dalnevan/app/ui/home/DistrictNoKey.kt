/*
 * Returns null for every district, leaving the list to key items by position.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.DistrictStat

internal object DistrictNoKey : (DistrictStat) -> Any? {

    override fun invoke(item: DistrictStat): Any? {
        return null
    }
}
