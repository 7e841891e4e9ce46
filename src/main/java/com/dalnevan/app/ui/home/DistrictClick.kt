/*
 * Click callback that passes the bound district's name to onDistrict.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.DistrictStat

internal class DistrictClick(private val onDistrict: (String) -> Unit, private val stat: DistrictStat) : () -> Unit {

    override fun invoke() {
        onDistrict(stat.name)
    }
}
