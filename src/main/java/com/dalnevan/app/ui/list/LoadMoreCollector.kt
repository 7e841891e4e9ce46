/*
 * Reacts to scroll positions from a flow by advancing the page counter and calling loadHouses with
 * the current filters when more results remain and no load is running. The caller shares the state
 * objects with this class, so the hasMore and loading flags and the item count decide whether a
 * later position starts another load.
 */
package com.dalnevan.app.ui.list

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalnevan.app.data.House
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
  private val items: SnapshotStateList<House>,
  private val hasMore: MutableState<Boolean>,
  private val loading: MutableState<Boolean>,
  private val page: MutableState<Int>,
  private val priceOpt: RangeOpt,
  private val areaOpt: RangeOpt,
  private val error: MutableState<String?>,
  private val type: MutableState<String>,
  private val district: MutableState<String>,
  private val keyword: MutableState<String>,
  private val rooms: MutableState<String>,
  private val sort: MutableState<String>,
  private val total: MutableState<Int?>,
) : FlowCollector<Int> {

  // Loads the next page once the list has scrolled to within two items of its end.
  override suspend fun emit(value: Int) {
    // With 20 items the threshold is 18, so indices 18 and 19 trigger a load; an empty list
    // triggers at any index.
    if (hasMore.value && !loading.value && value >= items.size - 2) {
      // The page number is raised before loadHouses is called, and loadHouses is given the same
      // page state.
      page.value += 1
      loadHouses(
        priceOpt = priceOpt,
        areaOpt = areaOpt,
        items = items,
        loading = loading,
        error = error,
        page = page,
        type = type,
        district = district,
        keyword = keyword,
        rooms = rooms,
        sort = sort,
        total = total,
        hasMore = hasMore,
        reset = false,
      )
    }
  }
}
