/*
 * Covers the 我的 tab for guests and users: local and remote favourites, browsing history, renaming,
 * the member centre link, the support entry and logout. Favourites are added through
 * Favorites.toggle, so a logged-in toggle reaches the stub while a guest toggle stays in Store.
 * Results are checked on screen, in Session, in Store and the shared preferences, and in the
 * stub's state.
 */
package com.dalnevan.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Favorites
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MeTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fetches the house from Api, then toggles it, blocking until both finish.
     */
    private fun favourite(id: Int) = runBlocking { Favorites.toggle(app, Api.house(id)) }

    private fun waitToast(text: String) =
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun guestSeesLoginEntryAndLocalFavourites() {
        // House 2 is favourited as a guest, so it can only come from the device.
        favourite(2)
        tap("我的")
        waitText("登录 / 注册")
        waitText("翠湖家园", substring = true)
        assertTrue(!has("退出登录"))
    }

    @Test
    fun headerShowsUserAndRenames() {
        login("13800002222")
        tap("我的")
        waitText("用户2222")
        waitText("138****2222")
        tap("修改昵称")
        compose.onNode(hasSetTextAction()).performTextReplacement("小明")
        tap("保存")
        waitToast("昵称已更新")
        waitText("修改昵称")
        assertTrue(has("小明") && !has("用户2222"))
        tap("修改昵称")
        compose.onNode(hasSetTextAction()).performTextClearance()
        tap("保存")
        waitToast("昵称不能为空")
        // The empty nickname is refused, so Session keeps 小明.
        assertEquals("小明", Session.user?.nickname)
    }

    @Test
    fun listsRemoteFavouritesAndHistoryWhichClears() {
        login("13800003333")
        favourite(2)
        // Emptying Store leaves the server copy as the only source, so the list shows remote
        // favourites.
        Store(app).clearFavorites()
        tap("找房")
        tap("清溪苑", substring = true)
        waitText("预约看房")
        Espresso.pressBack()
        tap("我的")
        // One favourite and one visit (清溪苑).
        waitText("收藏 1  ·  浏览 1")
        waitText("翠湖家园", substring = true)
        waitText("清溪苑", substring = true)
        tap("清空")
        waitText("暂无浏览记录")
        // Clearing removes only the history; the favourite stays.
        assertTrue(!has("清溪苑", substring = true) && has("翠湖家园", substring = true))
    }

    @Test
    fun memberCentreOpensStandInUrlAndSupportOpensChatTrackedWithToken() {
        login("13800004444")
        tap("我的")
        tap("会员中心")
        var intent: Intent? = null
        // nextStartedActivity takes the next recorded start, so it is polled until the member page
        // intent appears.
        compose.waitUntil(10_000) { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // The link is the stub's origin plus /member.php, with a ticket query.
        assertTrue(intent!!.dataString!!.startsWith("http://127.0.0.1:${stub.port}/member.php?ticket="))
        tap("联系客服")
        waitText("在线客服")
        compose.waitUntil(10_000) { stub.events.any { it.optString("page") == "chat" } }
        // The stub's track copies the bearer token onto events, so the last chat event must carry
        // the session token.
        assertEquals(Session.token, stub.events.last { it.optString("page") == "chat" }.optString("token"))
    }

    @Test
    fun logoutReturnsToGuestAndClearsLocalState() {
        login("13800005555")
        favourite(2)
        val prefs = app.getSharedPreferences("fang8754", Context.MODE_PRIVATE)
        // An empty history is written first, so the test can show that logout removes the key
        // outright.
        prefs.edit().putString("history", "[]").commit()
        tap("我的")
        waitText("翠湖家园", substring = true)
        tap("退出登录")
        waitText("登录 / 注册")
        waitToast("已退出登录")
        assertTrue(Session.token == null && Session.user == null)
        // Logout must clear local favourites and drop the history key.
        assertTrue(Store(app).favorites().isEmpty() && !prefs.contains("history"))
        waitText("还没有收藏的房源")
    }
}
