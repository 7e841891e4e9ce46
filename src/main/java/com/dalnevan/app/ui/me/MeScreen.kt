/*
 * Builds the profile tab as one lazy list: a header with avatar and either the nickname or a login
 * prompt, the favorites list, the per-user browsing history when logged in, and a menu card. A
 * LaunchedEffect keyed on refreshKey and the session token asks Api.me for the user and favorite
 * count, then rereads favorites from Favorites and history from Store, so the lists follow tab
 * switches, login and logout. Actions report through the shared toast state, which a second effect
 * shows once and resets. saveNickname, openSsoTicket and logoutAndClear run on the composition's
 * scope and receive the state holders themselves rather than their current values.
 */
package com.dalnevan.app.ui.me

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Favorites
import com.dalnevan.app.data.House
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Store
import com.dalnevan.app.ui.components.AppCard
import com.dalnevan.app.ui.components.DividerLine
import com.dalnevan.app.ui.components.EmptyBox
import com.dalnevan.app.ui.components.SectionHead
import com.dalnevan.app.ui.theme.bg
import com.dalnevan.app.ui.theme.greenDark
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.ink
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.textMain
import kotlinx.coroutines.launch

/** "我的" Tab：头像/昵称、收藏、浏览记录、会员中心、客服、退出登录。 */
@Composable
fun MeScreen(
    refreshKey: Int,
    onOpenHouse: (House) -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    goChat: () -> Unit,
) {
    // The context serves Favorites, Store and Toast below.
    val context = LocalContext.current
    // The scope belongs to this composition, so helpers launched from clicks are cancelled when
    // MeScreen leaves the screen.
    val scope = rememberCoroutineScope()

    // favs / toast / editNick are passed as MutableState to logoutAndClear / saveNickname.
    val favs = remember { mutableStateOf<List<House>>(emptyList()) }
    // An empty string means no message is pending; the second effect shows any other value and
    // then resets it.
    val toast = remember { mutableStateOf("") }
    // When true, the "修改昵称" button is hidden and the input row below the header is shown.
    val editNick = remember { mutableStateOf(false) }
    // Draft nickname, seeded with the current nickname when editing starts and capped at 20
    // characters by the text field.
    var nick by remember { mutableStateOf("") }
    var history by remember { mutableStateOf<List<House>>(emptyList()) }
    // Comes from the server when Api.me succeeds, otherwise from the local favorites list size.
    var favCount by remember { mutableStateOf(0) }

    // 进入 Tab / 登录 / 退出后刷新：用户信息 + 收藏数，再重读收藏与浏览记录
    LaunchedEffect(refreshKey, Session.token) {
        // The token is read once so the empty check and the Api call use the same value.
        val token = Session.token
        // -1 means no count from the server: logged out or a failed Api.me leaves it at -1 and
        // favCount falls back to favs.size, while a server count of 0 is kept because 0 >= 0.
        var count = -1
        if (!token.isNullOrEmpty()) {
            // 失败（含 401）在这里不提示，会话由 AppRoot 处理
            try {
                // Session gets the returned user before the history lookup below, so that lookup
                // uses the fresh user id.
                val (u, n) = Api.me(token)
                Session.updateUser(u)
                count = n
            } catch (_: Exception) {}
        }
        // This runs whatever the token or the call result, so the favorites list is reread even
        // when logged out.
        favs.value = Favorites.list(context)
        favCount = if (count >= 0) count else favs.value.size
        // History is stored per user id; the id is null when no user is in Session.
        history = Store(context).history(Session.user?.id)
    }

    // 显示各操作写入的提示，显示后清空
    LaunchedEffect(toast.value) {
        val t = toast.value
        if (t.isNotEmpty()) {
            Toast.makeText(context, t, Toast.LENGTH_SHORT).show()
            // Resetting to "" changes the effect's key, so it relaunches once, finds nothing and
            // stops; it also lets the same message be shown again on its next write.
            toast.value = ""
        }
    }

    // Session and list state are read once here so every item in this composition works from the
    // same values.
    val loggedIn = Session.isLoggedIn
    val user = Session.user
    val favList = favs.value
    val histList = history

    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        // 头部
        item {
            Column(
                Modifier.fillMaxWidth()
                    .background(Brush.linearGradient(listOf(Color(0xFF0F3A2A), ink)))
                    .statusBarsPadding().padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 22.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(56.dp).clip(CircleShape).background(greenLight),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Logged in shows the user's initial, falling back to "我" when the user or
                        // its initial is null.
                        Text(
                            if (loggedIn) user?.initial ?: "我" else "我",
                            color = greenDark, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    if (loggedIn) {
                        Column(Modifier.weight(1f)) {
                            // A null or empty nickname shows "未设置昵称".
                            Text(
                                user?.nickname.orEmpty().ifEmpty { "未设置昵称" },
                                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(3.dp))
                            Text(user?.phone.orEmpty(), color = Color(0xB3FFFFFF), fontSize = 12.sp)
                        }
                        // Hidden while editing because its click reseeds nick from the saved
                        // nickname and would wipe the draft.
                        if (!editNick.value) {
                            Box(
                                Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0x24FFFFFF))
                                    .clickable { nick = user?.nickname.orEmpty(); editNick.value = true }
                                    .padding(horizontal = 11.dp, vertical = 6.dp),
                            ) { Text("修改昵称", color = Color.White, fontSize = 11.5.sp) }
                        }
                    } else {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "登录 / 注册",
                                modifier = Modifier.clickable { onLogin() },
                                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(3.dp))
                            Text("登录后收藏云端同步，跨设备使用", color = Color(0xB3FFFFFF), fontSize = 12.sp)
                        }
                    }
                }
                // 昵称编辑：输入框 + 保存 / 取消
                if (loggedIn && editNick.value) {
                    // The row also needs loggedIn, so an editNick left true after logout shows
                    // nothing.
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0x24FFFFFF))
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                        ) {
                            // The placeholder sits in the same Box under the field and disappears
                            // once the draft has any character.
                            if (nick.isEmpty()) Text("输入新昵称", color = Color(0x80FFFFFF), fontSize = 14.sp)
                            // take(20) keeps only the first 20 characters, so pasting 25
                            // characters stores the first 20.
                            BasicTextField(
                                value = nick,
                                onValueChange = { v -> nick = v.take(20) },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                                cursorBrush = SolidColor(Color.White),
                                singleLine = true,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Save gets the draft trimmed after the 20-character cut, so "  abc  " is
                        // sent as "abc"; toast and editNick go along as state holders.
                        Box(
                            Modifier.clip(RoundedCornerShape(12.dp)).background(green)
                                .clickable { scope.launch { saveNickname(nick.trim(), toast, editNick) } }
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                        ) { Text("保存", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        Spacer(Modifier.width(6.dp))
                        // Cancel only closes the row; the draft stays in nick until the edit
                        // button reseeds it.
                        Box(
                            Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x24FFFFFF))
                                .clickable { editNick.value = false }
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                        ) { Text("取消", color = Color.White, fontSize = 13.sp) }
                    }
                }
                // The header count uses favCount, which may be the server figure, while the
                // section head below counts the local list, so the two can differ.
                if (loggedIn) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "收藏 $favCount  ·  浏览 ${histList.size}",
                        color = Color(0xB3FFFFFF), fontSize = 12.sp,
                    )
                }
            }
        }

        // 我的收藏
        item { SectionHead("我的收藏", "${favList.size} 套") }
        // Each row gets the whole list and its index rather than a single House.
        if (favList.isEmpty()) item { EmptyBox("还没有收藏的房源") }
        else items(count = favList.size) { i -> HouseListItem(favList, i, onOpenHouse) }

        // 浏览记录（仅登录，按用户隔离）
        if (loggedIn) {
            item {
                // The "清空" label is given only when there is history; after clearing, the list is
                // reread from Store so the state matches what Store holds.
                SectionHead("浏览记录", if (histList.isNotEmpty()) "清空" else null) {
                    val store = Store(context)
                    store.clearHistory(Session.user?.id)
                    history = store.history(Session.user?.id)
                }
            }
            // The history section appears only when logged in, because history is looked up by
            // user id.
            if (histList.isEmpty()) item { EmptyBox("暂无浏览记录") }
            else items(count = histList.size) { i -> HouseListItem(histList, i, onOpenHouse) }
        }

        // 菜单
        item {
            AppCard(Modifier.fillMaxWidth().padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 24.dp)) {
                Column {
                    if (loggedIn) {
                        // The member centre row exists only when logged in, and openSsoTicket
                        // reports through toast.
                        MenuRow("👑", "会员中心", textMain) { scope.launch { openSsoTicket(context, toast) } }
                        DividerLine()
                    }
                    MenuRow("💬", "联系客服", textMain) { goChat() }
                    if (loggedIn) {
                        DividerLine()
                        MenuRow("↩", "退出登录", Color(0xFFD33A3A)) {
                            // Logout gets a fresh Store plus the favs and toast holders along with
                            // the onLogout callback.
                            scope.launch { logoutAndClear(context, Store(context), onLogout, favs, toast) }
                        }
                    }
                }
            }
        }
    }
}

/** 菜单行：图标 + 文字 + 右箭头，整行可点 */
@Composable
private fun MenuRow(icon: String, label: String, color: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the tap target.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the spare width, pushing the arrow to the right edge.
        Text(label, Modifier.weight(1f), color = color, fontSize = 14.sp)
        Text("›", color = muted2, fontSize = 18.sp)
    }
}
