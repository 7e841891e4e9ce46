/*
 * Shows one listing fetched by kind and id, and lets the user favorite it or send a viewing
 * request. DetailScreen loads the House in a LaunchedEffect. Until it arrives, a loading or error
 * column is shown; after that, a LazyColumn of sections sits above a fixed bottom bar, and each
 * section appears only when its data is non-empty. Most state is remembered with kind and id as
 * keys, so a new listing starts from a clean slate. Actions run in the screen's coroutine scope
 * and report back through the toast state, which a second effect turns into an Android Toast.
 */
package com.dalnevan.app.ui.detail

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.House
import com.dalnevan.app.data.Session
import com.dalnevan.app.data.Store
import com.dalnevan.app.data.Tracker
import com.dalnevan.app.data.fmtNum
import com.dalnevan.app.ui.components.EmptyBox
import com.dalnevan.app.ui.components.LoadingBox
import com.dalnevan.app.ui.components.RemoteImage
import com.dalnevan.app.ui.components.TagPill
import com.dalnevan.app.ui.theme.bg
import com.dalnevan.app.ui.theme.cardBg
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.greenDark
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.ink
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.orange
import com.dalnevan.app.ui.theme.textMain
import kotlinx.coroutines.launch

/** 房源详情：大图 + 基本信息 + 参数表 + 经纪人 + 楼盘户型 + 相似房源，底部收藏 / 预约看房。 */
@Composable
fun DetailScreen(kind: String, id: Int, onClose: () -> Unit, onOpen: (House) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 打开相似房源时 kind/id 变化，状态随之重置
    var house by remember(kind, id) { mutableStateOf<House?>(null) }
    var error by remember(kind, id) { mutableStateOf<String?>(null) }
    val fav = remember(kind, id) { mutableStateOf(false) }
    // toast has no keys, so a message queued just before kind or id changes is still shown
    // afterwards.
    val toast = remember { mutableStateOf("") }
    var showBook by remember(kind, id) { mutableStateOf(false) }
    // name and phone are remembered without kind and id, so contact details typed once carry over
    // to the next listing shown here. msg, tip and sending are reset along with the listing.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val msg = remember(kind, id) { mutableStateOf("") }
    val tip = remember(kind, id) { mutableStateOf("") }
    val sending = remember(kind, id) { mutableStateOf(false) }

    LaunchedEffect(kind, id) {
        try {
            val h = Api.house(id, kind)
            // fav is set before house, so the bottom bar shows the correct favorite state on its
            // first frame. If either the fetch or the favorite lookup throws, house stays null and
            // the error branch is shown.
            fav.value = Store(context).isFavorite(h.id, h.kind)
            house = h
            // 已登录才记浏览历史（按用户隔离）
            if (Session.isLoggedIn) Store(context).addHistory(h, Session.user?.id)
            // target joins kind, id and title. For example, kind sale and id 12 give "sale:12 "
            // followed by the title.
            Tracker.event("view", "detail", target = "${h.kind}:${h.id} ${h.title}")
        } catch (e: Exception) {
            // An exception without a message falls back to the generic text. So err is never null
            // after a failure, and the error box replaces the spinner.
            error = e.message ?: "加载失败"
        }
    }
    // 有提示文字就弹 Toast，弹完清空，下次同样的文字也能再弹
    LaunchedEffect(toast.value) {
        val t = toast.value
        if (t.isNotEmpty()) {
            Toast.makeText(context, t, Toast.LENGTH_SHORT).show()
            toast.value = ""
        }
    }

    // Copying the state into a local val lets the code below use it as a non-null House through
    // smart cast.
    val h = house
    if (h == null) {
        // 加载中 / 失败：关闭按钮始终可用
        val err = error
        Column(Modifier.fillMaxSize().background(bg)) {
            CloseButton(onClose, Modifier.statusBarsPadding().padding(12.dp))
            if (err == null) LoadingBox() else EmptyBox(err)
        }
    } else {
        Column(Modifier.fillMaxSize().background(bg)) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // 大图（取第一张，没有则用封面）+ 关闭
                item {
                    Box(Modifier.fillMaxWidth().height(250.dp).background(Color(0xFFE7F2EC))) {
                        // The first non-empty image wins: images of ["", "a.jpg"] show a.jpg. An
                        // empty list, or a list whose entries are all empty, falls back to cover.
                        RemoteImage(h.images.firstOrNull { it.isNotEmpty() } ?: h.cover, Modifier.fillMaxSize())
                        CloseButton(onClose, Modifier.statusBarsPadding().padding(12.dp))
                    }
                }
                // 标题 / 价格 / 参数 / 标签 / 位置
                item {
                    Column(Modifier.fillMaxWidth().background(cardBg).padding(16.dp)) {
                        Text(h.title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 25.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(h.priceLabel, color = orange, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            // A unit price of zero or below hides both the spacer and the
                            // per-square-metre text.
                            if (h.unitPrice > 0) {
                                Spacer(Modifier.width(8.dp))
                                Text("${h.unitPrice}元/㎡", color = muted2, fontSize = 12.sp)
                            }
                        }
                        if (h.paramLine.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            Text(h.paramLine, color = muted, fontSize = 13.sp)
                        }
                        if (h.tags.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            // Tags scroll sideways instead of wrapping, so a long tag list does
                            // not make the card taller.
                            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                                h.tags.forEach { TagPill(it) }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("📍", fontSize = 12.sp)
                            Text(h.district, color = greenDark, fontSize = 12.5.sp)
                            Text(h.community, color = textMain, fontSize = 12.5.sp)
                        }
                    }
                }
                // 参数表（参数名 → 数值）
                if (h.detail.isNotEmpty()) item {
                    // toList turns detail into the name-value pairs that InfoBlock expects.
                    InfoBlock("房源信息", h.detail.toList())
                }
                // 楼盘信息 + 户型
                if (h.type == "new") item { Column {
                    // Only listings whose type is new get this item. Rows with an empty opening or
                    // office value are dropped; if both are empty, InfoBlock draws nothing while
                    // the unit table can still appear.
                    InfoBlock("楼盘信息", listOf("开盘时间" to h.opening, "售楼处" to h.office).filter { it.second.isNotEmpty() })
                    if (h.units.isNotEmpty()) Column(Modifier.fillMaxWidth().background(cardBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text("主力户型", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        h.units.forEach { u ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(u.rooms, color = textMain, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                // A non-positive area prints an empty string rather than skipping
                                // the Text. That keeps the weighted middle column's width, so
                                // prices stay aligned across rows.
                                Text(if (u.area > 0) "${fmtNum(u.area)}㎡" else "", color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                Text(u.priceLabel, color = orange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                } }
                // 经纪人
                if (h.broker.name.isNotEmpty()) item {
                    // The card appears only when the broker has a name, because the avatar circle
                    // shows its first character through take(1).
                    Row(
                        Modifier.fillMaxWidth().padding(top = 10.dp).background(cardBg).padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(40.dp).clip(CircleShape).background(greenLight), contentAlignment = Alignment.Center) {
                            Text(h.broker.name.take(1), color = greenDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(h.broker.name, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(h.broker.store, color = muted, fontSize = 11.sp)
                        }
                        Text("评分 ${h.broker.score}", color = orange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // 相似房源
                if (h.similar.isNotEmpty()) {
                    // The header and the horizontal row are two separate items, both added only
                    // when similar is non-empty. Each card gets the whole list and its index, and
                    // reports taps through onOpen.
                    item(content = ComposableSingletons.similarHeaderItem)
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(count = h.similar.size, contentType = ItemContentTypeAt(NullLazyItemFunction, h.similar)) { i ->
                                DetailHouseItem(h.similar, i, onOpen)
                            }
                        }
                    }
                }
                // The footer note is always the last item, whichever sections are shown.
                item(content = ComposableSingletons.footerNoteItem)
            }

            // 底部操作栏：收藏 + 预约看房
            Row(
                Modifier.fillMaxWidth().background(cardBg).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The toggle runs in the remembered scope, so the click handler returns at once.
                // toggleFavorite gets the fav and toast holders that drive this button and the
                // Toast effect.
                Box(
                    Modifier.clip(RoundedCornerShape(22.dp))
                        .background(if (fav.value) greenLight else Color(0xFFF3F7F5))
                        .clickable { scope.launch { toggleFavorite(context, h, fav, toast) } }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                ) {
                    Text(if (fav.value) "♥ 已收藏" else "♡ 收藏", color = if (fav.value) orange else textMain,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.width(10.dp))
                // Opening the dialog clears tip first, so a message from an earlier attempt is not
                // shown again.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(green)
                        .clickable { tip.value = ""; showBook = true }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("预约看房", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            }
        }

        // 预约看房弹窗
        if (showBook) AlertDialog(
            onDismissRequest = { showBook = false },
            confirmButton = {
                TextButton(enabled = !sending.value, onClick = {
                    sending.value = true
                    scope.launch {
                        // sending is set before the coroutine starts, so the confirm button is
                        // disabled from the next recomposition while sending stays true. onSubmit
                        // posts the lead with this listing's id, title and kind. onDone closes the
                        // dialog and turns the given text into a toast.
                        bookDialogSubmit(
                            onSubmit = { n, p, m -> Api.postLead(n, p, m, h.id, h.title, h.kind) },
                            onDone = { t -> showBook = false; toast.value = t },
                            name, phone, msg, tip, sending,
                        )
                    }
                }) { Text("提交预约") }
            },
            dismissButton = { TextButton(onClick = { showBook = false }) { Text("取消", color = muted) } },
            title = { Text("预约看房", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Dismissing or cancelling only hides the dialog; the field values are kept
                    // for the next time it opens.
                    BookField(name, "您的称呼")
                    BookField(phone, "手机号")
                    BookField(msg, "留言（选填）")
                    if (tip.value.isNotEmpty()) Text(tip.value, color = orange, fontSize = 12.sp)
                }
            },
            containerColor = Color.White,
        )
    }
}

/** 圆形关闭按钮 */
@Composable
private fun CloseButton(onClose: () -> Unit, modifier: Modifier) {
    // clickable comes after clip, so the touch ripple stays inside the circle. Callers add
    // status-bar padding so the button sits below the status bar.
    Box(
        modifier.size(34.dp).clip(CircleShape).background(Color(0x59000000)).clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) { Text("✕", color = Color.White, fontSize = 16.sp) }
}

/** 白底分组：标题 + 两列表格（名称 → 数值） */
@Composable
private fun InfoBlock(title: String, rows: List<Pair<String, String>>) {
    // An empty list returns before any layout, so no blank card or top gap is left behind.
    if (rows.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(cardBg).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        rows.forEach { (k, v) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                // The fixed 84dp name column lines all values up in one column. Long values wrap
                // within the remaining weighted width.
                Text(k, color = muted, fontSize = 12.5.sp, modifier = Modifier.width(84.dp))
                Text(v, color = textMain, fontSize = 12.5.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** 预约表单输入框：占位文字画在输入框下面 */
@Composable
private fun BookField(value: MutableState<String>, hint: String) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFF8FAF9)).padding(horizontal = 12.dp, vertical = 11.dp)) {
        if (value.value.isEmpty()) Text(hint, color = muted2, fontSize = 14.sp)
        // Edits go straight into the caller's MutableState, so the dialog's name, phone and msg
        // holders always have the current text. singleLine keeps Enter from adding line breaks.
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = textMain, fontSize = 14.sp),
            singleLine = true,
        )
    }
}
