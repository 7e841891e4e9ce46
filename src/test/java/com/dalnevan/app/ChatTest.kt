/*
 * Exercises the chat tab against the stub. Each case logs in and seeds agent rows with
 * stub.agentSay before the tab opens, so those rows arrive as history. It then drives the UI and
 * checks both the screen and what stub.messagesOf stored. Later agent messages, recalls and socket
 * drops are started from the stub while the tab is open, so openChat has to finish first. openChat
 * returns the user id that every stub call is keyed by.
 */
package com.dalnevan.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    private val online = "示例置业 · 在线，消息秒回"

    /** Logs in, leaves earlier rows and then a greeting in the history, opens 聊天 and waits for it (so the stand-in holds the socket). */
    private fun openChat(phone: String, earlier: Int = 0): Int {
        val id = login(phone).id
        // Earlier rows are numbered from 0, so earlier = 17 stores 早先第0条 through 早先第16条 ahead of
        // the greeting.
        repeat(earlier) { stub.agentSay(id, "早先第${it}条") }
        stub.agentSay(id, "您好，想看哪套房？")
        tap("聊天")
        waitText("您好，想看哪套房？")
        waitText(online)
        return id
    }

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    @Test
    fun guestSeesLoginPromptWhoseButtonOpensLogin() {
        tap("聊天")
        waitText("登录后即可在线咨询")
        tap("登录 / 注册")
        waitText("获取验证码")
    }

    @Test
    fun historyShowsUnderNoticeAndSentTextGoesRightAndReachesServer() {
        val id = openChat("13800002222")
        // Child 0 of the scrolling list is the notice, so the history rows come after it.
        compose.onNode(hasScrollToNodeAction()).onChildAt(0).assert(hasText("有问题随时问", substring = true))
        // Input that is only spaces must leave 发送 disabled.
        type("   ")
        compose.onNodeWithText("发送").assertIsNotEnabled()
        type("三室多少钱")
        tap("发送")
        waitText("三室多少钱")
        // Two stored rows means the greeting plus the sent text. The stub stores user messages
        // without echoing them, so this is how arrival is seen.
        compose.waitUntil(10_000) { stub.messagesOf(id).size == 2 }
        assertEquals("三室多少钱", stub.messagesOf(id)[1].getString("content"))
        // A sent bubble's left edge must lie past 205dp, while the agent bubble checked later must
        // end before it.
        assertTrue(compose.onNodeWithText("三室多少钱").getBoundsInRoot().left > 205.dp)
    }

    @Test
    fun agentMessageAfterLongHistoryShowsLeftAndRecallReplacesLiveAndHistoryRows() {
        val id = openChat("13800003333", earlier = 17)
        // Read before agentSay runs, the last stored row is still the greeting.
        val greeting = stub.messagesOf(id).last().getInt("id")
        val msg = stub.agentSay(id, "周六可以带看")
        waitText("周六可以带看")
        assertTrue(compose.onNodeWithText("周六可以带看").getBoundsInRoot().right < 205.dp)
        stub.recall(msg)
        waitText("消息已撤回")
        assertTrue(!has("周六可以带看"))
        // The greeting came with the history rather than live, and its text must be replaced too,
        // leaving two recalled rows.
        stub.recall(greeting)
        compose.waitUntil(10_000) { !has("您好，想看哪套房？") }
        assertEquals(2, compose.onAllNodesWithText("消息已撤回").fetchSemanticsNodes().size)
    }

    @Test
    fun droppedSocketShowsReconnectingThenReconnects() {
        openChat("13800004444")
        // Only the one chat socket is open, so one is dropped.
        assertEquals(1, stub.dropSockets())
        waitText("连接已断开，正在重连…")
        // The test clock is moved 3 seconds so a timed reconnect can fire; the online line then
        // shows the socket is back.
        compose.mainClock.advanceTimeBy(3_000)
        waitText(online)
    }
}
