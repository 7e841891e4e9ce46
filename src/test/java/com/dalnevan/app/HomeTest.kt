/*
 * Checks the home screen's stats, district cards, featured and news blocks. It also checks that
 * the district, type, search, tool, house and chat entries each open their screen.
 */
package com.dalnevan.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeShowsStatsDistrictsFeaturedAndNews() {
        waitText("近30天新增")
        // Each string is passed as the assertion message, so a failure names the missing text.
        listOf("95万", "13", "3", "4", "15", "均价", "在售", "新盘", "在租").forEach { assertTrue(it, has(it)) }
        listOf("洛龙区", "西工区", "4 套 · 均 113万").forEach { waitText(it) }
        scrollTo("河畔花园 4室2厅 168㎡ 精装")
        scrollTo("洛阳公积金贷款额度上调，首套最高可贷70万")
        scrollTo("租房合同签订前，这几项一定要核对")
    }

    @Test
    fun districtTypeAndSearchOpenTheirLists() {
        tap("洛龙区")
        waitText("共 4 套")
        assertTrue(has("区域：洛龙区 ✕") && has("清溪苑", true) && !has("松柏苑", true))
        tap("首页")
        tap("新房")
        waitText("共 3 套")
        waitText("伊水云庭", true)
        tap("首页")
        compose.onNode(hasSetTextAction()).performTextInput("翠湖")
        tap("搜索")
        waitText("共 1 套")
        // The keyword lists one sale, while the rental titled 整租·翠湖家园 stays out.
        assertTrue(has("翠湖家园 2室1厅 89㎡ 简装", true) && !has("整租·翠湖家园", true))
    }

    @Test
    fun toolHouseAndChatEntriesOpenTheirScreens() {
        tap("税费计算")
        waitText("契税估算")
        assertTrue(!has("购房工具"))
        tap("首页")
        scrollTo("河畔花园 4室2厅 168㎡ 精装").performClick()
        waitText("预约看房")
        // The detail screen covers the tab bar, so 首页 is no longer shown.
        assertTrue(has("河畔花园", true) && !has("首页"))
        Espresso.pressBack()
        tap("在线咨询")
        waitText("登录后即可在线咨询")
    }
}
