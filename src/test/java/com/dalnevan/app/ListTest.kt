/*
 * Drives the 找房 list. Filters and sort narrow and reorder it, the type tab and a re-tap reset it,
 * an empty search shows the empty state and is tracked, and scrolling loads a further page. Counts
 * are read from the 共 N 套 line, and order from row positions via top.
 */
package com.dalnevan.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class ListTest : AppTest() {
    /**
     * Top edge, in root coordinates, of the first node containing t. Comparing two of these gives
     * row order.
     */
    private fun top(t: String) = compose.onAllNodesWithText(t, true).onFirst().fetchSemanticsNode().boundsInRoot.top

    @Test
    fun priceAreaRoomsAndSortNarrowAndOrderTheSaleList() {
        tap("找房")
        waitText("共 13 套")
        waitText("清溪苑", substring = true)
        // Each filter adds to the ones before: 13 to 9 by price, to 3 by area, and to 2 by rooms.
        tap("100万以下")
        waitText("共 9 套")
        tap("70㎡以下")
        waitText("共 3 套")
        tap("一室")
        waitText("共 2 套")
        assertTrue(top("瑞丰苑") < top("青禾苑"))
        tap("总价从高到低")
        // Sorting runs asynchronously, so the wait polls until both rows are present and their
        // order has flipped.
        compose.waitUntil(10_000) { has("瑞丰苑", true) && has("青禾苑", true) && top("青禾苑") < top("瑞丰苑") }
    }

    @Test
    fun typeAndRentPriceChangeTheListAndRetappingTheTabResetsIt() {
        tap("找房")
        waitText("共 13 套")
        tap("租房")
        waitText("共 4 套")
        waitText("整租·翠湖家园", substring = true)
        tap("1500-3000元")
        waitText("共 3 套")
        // Tapping the 找房 tab again drops the type and price filters, bringing back the 13 sales.
        tap("找房")
        waitText("共 13 套")
        waitText("清溪苑", substring = true)
    }

    @Test
    fun keywordMatchingNothingShowsEmptyStateAndIsTracked() {
        tap("找房")
        waitText("共 13 套")
        compose.onNode(hasSetTextAction()).performTextInput("无此小区")
        tap("搜索")
        waitText("暂无符合条件的房源")
        waitText("共 0 套")
        // The empty search must still send a search event carrying its keyword.
        compose.waitUntil(10_000) { stub.events.any { it.optString("event") == "search" && it.optString("keyword") == "无此小区" } }
    }

    @Test
    fun scrollingToTheEndLoadsPage2AndItsRowOpensTheDetail() {
        tap("找房")
        waitText("共 13 套")
        waitText("清溪苑", substring = true)
        // 东方小区 is absent before scrolling, so it can only come from a later page.
        assertTrue(!has("东方小区", true))
        // Scrolling to index 10 reaches the end of the first rows and triggers the next load.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        waitText("东方小区", substring = true)
        // The new row is brought into view before it is tapped.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("东方小区", true))
        tap("东方小区", substring = true)
        waitText("东方小区 2室1厅 68㎡ 毛坯")
        waitText("14万")
    }
}
