/*
 * Hosts the whole Compose UI: the activity applies its theme, draws transparent edge-to-edge
 * system bars and renders AppRoot. AppRoot keeps all navigation in remembered state: the selected
 * tab, an optional detail overlay, list filters with a reset counter, the tool section, a refresh
 * counter for the profile screen and the login flag. Child screens get callbacks that change this
 * state instead of navigating on their own. A detail replaces the tab content and hides the bottom
 * bar, and the login screen draws over everything. Back presses close the login screen first, then
 * the detail, then return a non-home tab to home.
 */
package com.dalnevan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.ApiException
import com.dalnevan.app.data.House
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Tracker
import com.dalnevan.app.ui.chat.ChatScreen
import com.dalnevan.app.ui.detail.DetailScreen
import com.dalnevan.app.ui.home.HomeScreen
import com.dalnevan.app.ui.list.ListScreen
import com.dalnevan.app.ui.login.LoginScreen
import com.dalnevan.app.ui.me.MeScreen
import com.dalnevan.app.ui.theme.Fang8754Theme
import com.dalnevan.app.ui.theme.bg
import com.dalnevan.app.ui.theme.cardBg
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.line
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.tools.ToolsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_Fang8754)
        super.onCreate(savedInstanceState)
        // 状态栏深色样式、导航栏浅色样式，均为透明底色
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0),
            navigationBarStyle = SystemBarStyle.light(0, 0),
        )
        setContent { Fang8754Theme { AppRoot() } }
    }
}

/**
 * The list position is the tab index that AppRoot matches on (0 home, 1 list, 2 chat, 3 tools, 4
 * me), so reordering it means updating those numbers and the tracker names.
 */
private val TABS = listOf(
    TabItem("🏠", "首页"),
    TabItem("🔍", "找房"),
    TabItem("💬", "聊天"),
    TabItem("🧮", "工具"),
    TabItem("👤", "我的")
)

/** App 入口内容：5 Tab + 房源详情叠加层 + 登录弹窗。 */
@Composable
fun AppRoot() {
    var tab by remember { mutableStateOf(0) }
    // While non-null this takes over the content area, but tab keeps its value, so closing the
    // detail returns to the same tab.
    var detail by remember { mutableStateOf<Pair<String, Int>?>(null) }   // kind, id
    var listParams by remember { mutableStateOf(ListParams()) }
    // This is bumped every time listParams is replaced, and key(listKey) then drops ListScreen's
    // remembered state so it reloads with the new filters instead of keeping old results.
    var listKey by remember { mutableStateOf(0) }
    // This is also the key for ToolsScreen, so picking a section from home recreates it with that
    // initSection.
    var toolSection by remember { mutableStateOf("") }
    // This is passed as refreshKey and bumped on entering the profile tab, after login and after
    // logout, so the screen can reload on each of these.
    var meRefresh by remember { mutableStateOf(0) }
    var showLogin by remember { mutableStateOf(false) }

    fun openDetail(h: House) { detail = h.kind to h.id }

    // The Unit key makes this run only once, when AppRoot first enters composition.
    LaunchedEffect(Unit) { Tracker.event("open", "app") }
    // This runs on the first composition and again on every tab change, and any index above 3 is
    // reported as "me".
    LaunchedEffect(tab) {
        Tracker.event("tab", when (tab) { 0 -> "home"; 1 -> "list"; 2 -> "chat"; 3 -> "tools"; else -> "me" })
    }
    // 已登录时刷新用户信息；token 失效（401）则清除会话
    LaunchedEffect(Unit) {
        val token = Session.token
        if (token.isNullOrEmpty()) return@LaunchedEffect
        // Only the first element of the returned pair is used. Other ApiException codes and all
        // other exceptions are ignored, so a network error keeps the stored session.
        try { Session.updateUser(Api.me(token).first) }
        catch (e: ApiException) { if (e.code == 401) Session.clear() }
        catch (_: Exception) {}
    }

    // 系统返回/侧滑：子界面优先回退到上一级，避免一按返回直接退出 app。
    BackHandler(enabled = showLogin) { showLogin = false }
    // At most one of these three conditions holds at a time. On the home tab with nothing open,
    // none is enabled and the system handles back itself.
    BackHandler(enabled = detail != null && !showLogin) { detail = null }
    BackHandler(enabled = detail == null && tab != 0 && !showLogin) { tab = 0 }

    // The outer Box lets LoginScreen, which is composed after the Scaffold, draw on top of it and
    // its bottom bar.
    Box(Modifier.fillMaxSize()) {
    // Window insets are zeroed, so the only padding applied to the content is the bottom bar's
    // height.
    Scaffold(
        containerColor = bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            if (detail == null) BottomBar(tab, onSelect = { i ->
                if (i == 1 && tab == 1) { listParams = ListParams(); listKey++ }   // 再点列表 Tab → 重置筛选
                if (i == 4) meRefresh++                                             // 进"我的" → 刷新个人信息
                tab = i
            })
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
            // A local copy is needed because a delegated var cannot be smart-cast to non-null.
            val d = detail
            when {
                d != null -> DetailScreen(
                    d.first, d.second,
                    onClose = { detail = null },
                    onOpen = { openDetail(it) }
                )
                // Each search entry builds fresh ListParams, bumps listKey and switches to the
                // list tab. For example, onDistrict(d) gives ListParams("sale", d, "").
                tab == 0 -> HomeScreen(
                    onSearch = { q -> listParams = ListParams("sale", "", q); listKey++; tab = 1 },
                    onPick = { t -> listParams = ListParams(t, "", ""); listKey++; tab = 1 },
                    onDistrict = { d -> listParams = ListParams("sale", d, ""); listKey++; tab = 1 },
                    onTool = { sec -> toolSection = sec; tab = 3 },
                    onOpenHouse = { openDetail(it) },
                    goTab = { i -> tab = i }
                )
                // If the list tab is tapped again while it is already showing, listParams goes
                // back to defaults and listKey is bumped, so this block rebuilds ListScreen.
                tab == 1 -> key(listKey) { ListScreen(listParams.type, listParams.district, listParams.q) { openDetail(it) } }
                // Login state and token are read on each recomposition, so after a login closes
                // the screen shows the new session.
                tab == 2 -> ChatScreen(loggedIn = Session.isLoggedIn, token = Session.token) { showLogin = true }
                tab == 3 -> key(toolSection) { ToolsScreen(initSection = toolSection) }
                else -> MeScreen(
                    refreshKey = meRefresh,
                    onOpenHouse = { openDetail(it) },
                    onLogin = { showLogin = true },
                    onLogout = { meRefresh++ },
                    goChat = { tab = 2 }
                )
            }
        }
    }
    // A successful login also bumps meRefresh so the profile tab reloads.
    if (showLogin) LoginScreen(
        onClose = { showLogin = false },
        onLoggedIn = { showLogin = false; meRefresh++ }
    )
    }
}

/**
 * Each of the five tabs gets equal weight. navigationBarsPadding keeps the items above the
 * transparent navigation bar that edge-to-edge draws over.
 */
@Composable
private fun BottomBar(current: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().background(cardBg)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TABS.forEachIndexed { i, t ->
                val selected = current == i
                // The whole column is clickable, so both the icon and the label select the tab.
                Column(
                    Modifier.weight(1f).clickable { onSelect(i) }.padding(vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        t.icon,
                        Modifier.size(width = 26.dp, height = 24.dp),   // 显式固定尺寸
                        fontSize = 19.sp
                    )
                    Spacer(Modifier.height(1.dp))
                    Text(
                        t.label,
                        color = if (selected) green else muted2,
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
