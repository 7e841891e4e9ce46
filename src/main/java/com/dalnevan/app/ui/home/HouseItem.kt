/*
 * Draws the house at a given lazy-list index as a HouseCardItem, and a tap forwards that house to
 * onDetail.
 */
package com.dalnevan.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dalnevan.app.data.House
import com.dalnevan.app.ui.components.HouseCardItem

internal class HouseItem(private val items: List<House>, private val onDetail: (House) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val house = items[i]
        // Remembered per onDetail and house, so the card keeps a stable callback across
        // recompositions.
        val click = remember(onDetail, house) { HouseDetailClick(onDetail, house) }
        HouseCardItem(house, onClick = click)
    }
}
