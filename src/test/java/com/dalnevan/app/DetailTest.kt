/*
 * Covers the house detail screen: the data shown for a sale and a new home, the similar list,
 * favourites for a guest and for a logged-in user, and the booking dialog. Saved state is checked
 * through a fresh Store and through the stub's favourites and leads. Toasts are read from
 * Robolectric's shadow. Booking cases must call openFirstSale before openBooking, because the
 * dialog opens from the detail's 预约看房 button.
 */
package com.dalnevan.app

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalnevan.app.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class DetailTest : AppTest() {
    /**
     * A getter, so each read builds a new Store over the application and sees whatever the app has
     * saved by then.
     */
    private val store get() = Store(RuntimeEnvironment.getApplication())
    /**
     * Null until any toast has shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun openFirstSale() {
        tap("找房")
        tap("清溪苑", substring = true)
        waitText("清溪苑 3室2厅 128.5㎡ 精装")
    }

    /** Robolectric re-measures a wrap-content dialog window holding text fields without end, so the dialog is widened. */
    private fun openBooking() {
        compose.mainClock.autoAdvance = false
        waitText("预约看房").performClick()
        // The clock and looper are stepped one frame at a time, for up to 50 steps, until a dialog
        // exists. If none appears, the next line fails on the missing dialog.
        repeat(50) { if (ShadowDialog.getLatestDialog() == null) { compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper() } }
        ShadowDialog.getLatestDialog().window!!.setLayout(MATCH_PARENT, WRAP_CONTENT)
        // Auto-advance is restored so the later waits run the clock again.
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun houseShowsItsDataSimilarOpensItsOwnAndCloseReturnsToTheList() {
        openFirstSale()
        waitText("135万")
        waitText("40万")
        scrollTo("张明")
        waitText("评分 96")
        scrollTo("翠湖家园", substring = true)
        tap("翠湖家园", substring = true)
        waitText("翠湖家园 2室1厅 89㎡ 简装")
        waitText("23万")
        scrollTo("✕")
        tap("✕")
        // Closing the detail returns to the full sale list of 13.
        waitText("共 13 套")
    }

    @Test
    fun newHomeShowsOpeningOfficeAndUnits() {
        tap("找房")
        tap("新房")
        tap("伊水云庭")
        scrollTo("开盘时间")
        waitText("2025年6月")
        scrollTo("洛龙区伊水云庭售楼处")
        scrollTo("约125万")
        waitText("3室2厅")
    }

    @Test
    fun guestFavouriteIsKeptOnThisDeviceAndSecondTapRemovesIt() {
        openFirstSale()
        tap("♡ 收藏")
        // A guest's favourite is kept only in Store, as the toast text says.
        compose.waitUntil(10_000) { toast()?.startsWith("已收藏到本机") == true }
        assertEquals(listOf(1), store.favorites().map { it.id })
        tap("♥ 已收藏")
        // The second tap empties Store and turns the button back to 收藏.
        compose.waitUntil(10_000) { store.favorites().isEmpty() && has("♡ 收藏") }
    }

    @Test
    fun loggedInVisitGoesToHistoryAndFavouriteReachesTheServerUntilRemoved() {
        val user = login()
        openFirstSale()
        // A logged-in visit records house 1 in this user's history in Store.
        compose.waitUntil(10_000) { store.history(user.id).map { it.id } == listOf(1) }
        tap("♡ 收藏")
        compose.waitUntil(10_000) { toast() == "已加入收藏（云端同步）" && stub.favoritesOf(user.id).any { it.optInt("house_id") == 1 } }
        // The favourite is also kept on the device, not only on the server.
        assertEquals(listOf(1), store.favorites().map { it.id })
        tap("♥ 已收藏")
        // Removing it must clear the server list and Store alike.
        compose.waitUntil(10_000) { stub.favoritesOf(user.id).isEmpty() && store.favorites().isEmpty() }
    }

    @Test
    fun bookingWithoutPhoneIsRefusedInTheDialogThenWithPhoneReachesTheServer() {
        openFirstSale()
        openBooking()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("王先生")
        tap("提交预约")
        waitText("请填写称呼和手机号")
        // The refusal happens in the dialog, so no lead reaches the stub.
        assertTrue(stub.leads.isEmpty())
        // The second text field is the phone number.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("13900002222")
        tap("提交预约")
        compose.waitUntil(10_000) { toast() != null && !has("提交预约") }
        val lead = stub.leads.single()
        // optString turns the numeric house_id into text, so house 1 compares as "1".
        assertEquals(listOf("王先生", "13900002222", "1"), listOf("name", "phone", "house_id").map { lead.optString(it) })
    }
}
