/*
 * Checks the app start: the five tabs, the home content, and open and tab events carrying device
 * and version. It also checks the order in which back closes the login layer and the detail,
 * returns home, and then finishes the activity.
 */
package com.dalnevan.app

import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startShowsHomeWithFiveTabsAndTracksOpenAndTabs() {
        listOf("首页", "找房", "聊天", "工具", "我的").forEach { waitText(it) }
        waitText("近30天新增")
        scrollTo("洛龙区")
        tap("工具")
        tap("我的")
        // Three tab events are expected: home at start, then tools and me.
        compose.waitUntil(10_000) { stub.events.count { it.optString("event") == "tab" } >= 3 }
        val events = stub.events
        assertTrue(events.any { it.optString("event") == "open" && it.optString("page") == "app" })
        assertEquals(listOf("home", "tools", "me"), events.filter { it.optString("event") == "tab" }.map { it.optString("page") })
        // The stub's track copies the batch's device and ver onto every event, so each must show
        // version 1.4.0 and a 24-character device id.
        assertTrue(events.all { it.optString("ver") == "1.4.0" && it.optString("device").length == 24 })
    }

    @Test
    fun backClosesLoginThenDetailThenReturnsHomeThenLeaves() {
        tap("我的")
        tap("登录 / 注册")
        waitText("获取验证码")
        Espresso.pressBack()
        compose.waitForIdle()
        assertTrue(!has("获取验证码") && has("联系客服"))
        tap("找房")
        tap("清溪苑", substring = true)
        waitText("预约看房")
        Espresso.pressBack()
        waitText("共 13 套")
        assertTrue(!has("预约看房"))
        Espresso.pressBack()
        waitText("近30天新增")
        // The unconditional form does not throw when back closes the activity.
        Espresso.pressBackUnconditionally()
        assertTrue(compose.activity.isFinishing)
    }
}
