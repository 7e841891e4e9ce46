/*
 * Click callback that hands the bound house to onDetail.
 */
package com.dalnevan.app.ui.home

import com.dalnevan.app.data.House

internal class HouseDetailClick(private val onDetail: (House) -> Unit, private val house: House) : () -> Unit {

    override fun invoke() {
        onDetail(house)
    }
}
