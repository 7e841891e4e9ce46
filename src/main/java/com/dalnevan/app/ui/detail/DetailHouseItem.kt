/*
 * Renders items[index] as a house card in a lazy list; a click hands that house to onOpenDetail.
 */
package com.dalnevan.app.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalnevan.app.data.House
import com.dalnevan.app.ui.components.HouseCardItem

@Composable
fun LazyItemScope.DetailHouseItem(items: List<House>, index: Int, onOpenDetail:(House)->Unit) {
    val h = items[index]
    HouseCardItem(h = h, onClick = { onOpenDetail(h) })
}
