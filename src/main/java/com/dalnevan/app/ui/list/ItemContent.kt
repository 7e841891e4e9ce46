/*
 * Renders each index of a house list as a row, and passes a tapped house to onOpenDetail.
 */
package com.dalnevan.app.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalnevan.app.data.House
import com.dalnevan.app.ui.components.HouseRowItem

class ItemContent(
  private val items: List<House>,
  private val onOpenDetail: (House) -> Unit,
) {

  /**
   * Reads items by index directly, so every index must be below items.size.
   */
  val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
    items[index].let { h ->
      HouseRowItem(
        h = h,
        onClick = {
          onOpenDetail(h)
        },
      )
    }
  }
}
