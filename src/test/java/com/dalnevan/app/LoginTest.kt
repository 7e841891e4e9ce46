/*
 * Covers the login layer: the phone and agreement checks, the code filled in from the send-code
 * reply, and the saved Session. It also covers merging guest favourites onto the account,
 * including a merge that fails. Guest favourites are stored with Store before login, so the merge
 * has something to send.
 */
package com.dalnevan.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Favorites
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    private fun openLogin() {
        tap("我的")
        tap("登录 / 注册")
        waitText("获取验证码")
    }

    private fun submit() {
        // Several nodes carry 登录 / 注册, and the last of them is taken as the submit button.
        compose.onAllNodesWithText("登录 / 注册").onLast().performClick()
        compose.waitForIdle()
    }

    @Test
    fun checksPhoneAndAgreementFillsCodeSavesSessionAndMergesGuestFavourites() {
        val ctx = compose.activity
        Store(ctx).toggleFavorite(runBlocking { Api.house(3) })
        openLogin()
        val phoneField = compose.onAllNodes(hasSetTextAction())[0]
        phoneField.performTextInput("12345")
        tap("获取验证码")
        // Five digits fail the 11-digit check before any code is requested.
        waitText("请输入正确的 11 位手机号")
        val phone = "13911112222"
        phoneField.performTextReplacement(phone)
        tap("获取验证码")
        waitText("测试模式：验证码已自动填入")
        // The code field must hold exactly the code the stub issued for this phone.
        compose.onNode(hasSetTextAction() and hasText(stub.codeFor(phone)!!)).assertExists()
        submit()
        // An unticked agreement stops the submit.
        waitText("请先阅读并同意用户协议")
        tap("我已阅读并同意")
        submit()
        compose.waitUntil(10_000) { !has("登录后可以") }
        val user = Session.user!!
        assertEquals(stub.user(phone)!!.id, user.id)
        assertTrue(Session.isLoggedIn)
        // After login, house 3 from the device has reached the account through the merge.
        assertEquals(listOf(3), stub.favoritesOf(user.id).map { it.optInt("house_id") })
        waitText("修改昵称")
    }

    @Test
    fun failedMergeKeepsGuestFavouritesOnDevice() {
        val store = Store(compose.activity)
        store.toggleFavorite(runBlocking { Api.house(3) })
        // The stub now answers every merge with 503.
        stub.failing += "/api/favorites/merge"
        login("13911113333")
        // syncOnLogin is awaited here with the session token, so its failed merge has finished
        // before the check.
        runBlocking { Favorites.syncOnLogin(compose.activity, Session.token!!) }
        // The failed merge must leave house 3 stored on the device.
        assertEquals(listOf(3), store.favorites().map { it.id })
    }

    @Test
    fun termsDialogOpensAndClosesAndCrossClosesTheLayer() {
        openLogin()
        tap("《用户协议》")
        waitText("一、服务内容", substring = true)
        tap("我知道了")
        assertTrue(!has("一、服务内容", substring = true))
        tap("✕")
        // The cross closes the whole login layer and goes back to the 我的 screen.
        assertTrue(!has("登录后可以") && has("联系客服"))
    }
}
