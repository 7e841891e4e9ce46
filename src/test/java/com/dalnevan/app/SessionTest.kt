/*
 * Each case sets up a stored session, recreates the activity and waits on Session to see how the
 * start-up refresh treated the token. A valid token brings the server's user, an unknown one
 * clears both fields, and an unreachable server leaves them as they were.
 */
package com.dalnevan.app

import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The session refresh runs when MainActivity starts, so each case stores a session and then starts it afresh. */
class SessionTest : AppTest() {
    private fun restart() = compose.activityRule.scenario.recreate()

    @Test
    fun validTokenRefreshesUser() {
        val old = login("13700001111")
        // The nickname is changed on the server only.
        runBlocking { Api.updateNickname(Session.token!!, "新昵称") }
        // Saving the old user makes the local copy stale, so only the refresh can bring 新昵称.
        Session.save(Session.token!!, old)
        restart()
        compose.waitUntil(10_000) { Session.user?.nickname == "新昵称" }
    }

    @Test
    fun unknownTokenClearsSession() {
        // No server login issued this token, so it is expected to be rejected.
        Session.save("unknown", User(1, "137****0000", nickname = "旧昵称"))
        restart()
        compose.waitUntil(10_000) { Session.token == null && Session.user == null }
    }

    @Test
    fun networkFailureKeepsSession() {
        // The API address is kept, so the finally block can put it back for later tests.
        val api = System.getProperty("fang8754.api")
        try {
            val user = login("13700002222")
            val token = Session.token
            System.setProperty("fang8754.api", "http://127.0.0.1:1/api")
            restart()
            // The home screen's requests fail the same way; once it shows the error the refresh has failed too.
            waitText("网络连接失败", substring = true)
            compose.waitForIdle()
            // Both token and user must be unchanged after the failed refresh.
            assertEquals(token to user, Session.token to Session.user)
        } finally {
            System.setProperty("fang8754.api", api)
        }
    }
}
