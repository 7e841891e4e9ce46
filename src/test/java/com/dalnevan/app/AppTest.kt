/*
 * Base class for Robolectric UI tests: the compose rule launches MainActivity for each test, while
 * one StubServer per test class answers the app's Api calls. Helpers wait for text, tap it or
 * scroll a list to it, printing the semantics tree when a wait times out. login goes through Api
 * directly and saves the session, so a test can start logged in. After every test, Session, stored
 * favorites and the server's failing list are reset, because all of them outlive a single test.
 */
package com.dalnevan.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Store
import com.dalnevan.app.data.User
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** Starts the stand-in servers, then MainActivity as the launcher would; helpers find, scroll to and tap texts. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * The rule launches the activity before each test and closes it afterwards.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun logOut() {
        // Session is a process-wide object: a test's login must not leak into the next test.
        Session.clear()
        // Favorites persist through Store, so they would otherwise carry into the next test.
        Store(RuntimeEnvironment.getApplication()).clearFavorites()
        // Failures set up by one test must not affect the next.
        stub.failing.clear()
    }

    /** Screens here write what they load from Dispatchers.IO; the notice of that write is sent before each look. */
    fun has(text: String, substring: Boolean = false): Boolean {
        Snapshot.sendApplyNotifications()
        return compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        // On timeout the whole semantics tree is printed before the error is rethrown, so the log
        // shows what was on screen.
        try { compose.waitUntil(timeout) { has(text, substring) } }
        catch (e: Throwable) { println(compose.onAllNodes(isRoot()).printToString()); throw e }
        // When several nodes carry the text, the first one is used.
        return compose.onAllNodesWithText(text, substring).onFirst()
    }

    fun tap(text: String, substring: Boolean = false) {
        waitText(text, substring).performClick()
        // Waiting for idle lets the click's recomposition settle before the next step.
        compose.waitForIdle()
    }

    /** Scrolls the first scrollable list to the node with this text, then returns it. */
    fun scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Waits first because the scrollable list may not be composed yet.
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Only the first scrollable node is searched, so the text must live in that list.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring))
        return waitText(text, substring)
    }

    /** Logs in through the app's own Api with the code the stand-in sends, as the login screen does. */
    fun login(phone: String = "13800001111"): User = runBlocking {
        // runBlocking lets the test call Api from plain test code; devCode!! throws, failing the
        // test, if sendCode returns no code.
        val (token, user) = Api.login(phone, Api.sendCode(phone).devCode!!)
        Session.save(token, user)
        user
    }

    companion object {
        /**
         * Set once in startStub and shared by every test in the class.
         */
        lateinit var stub: StubServer

        @JvmStatic
        @BeforeClass
        fun startStub() {
            // Started once per class, before the rule launches the activity.
            stub = StubServer.start()
        }

        /**
         * Shut down once after the class's last test.
         */
        @JvmStatic
        @AfterClass
        fun stopStub() = stub.shutdown()
    }
}
