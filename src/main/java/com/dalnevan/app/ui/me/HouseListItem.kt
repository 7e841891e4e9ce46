/*
 * Renders one house from a lazy list as a padded row and hands that house back to the caller.
 */
package com.dalnevan.app.ui.me

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalnevan.app.data.House
import com.dalnevan.app.ui.components.HouseRowItem

@Composable
internal fun LazyItemScope.HouseListItem(
    items: List<House>,
    index: Int,
    onOpenDetail: (House) -> Unit,
) {
    // Indexes the list directly, so index must lie within items or this throws.
    val h = items[index]
    Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        // The row's trailing lambda forwards the same house read above to onOpenDetail.
        HouseRowItem(h) { onOpenDetail(h) }
    }
}
