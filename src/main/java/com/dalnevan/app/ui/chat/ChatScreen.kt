/*
 * Renders the customer-service chat screen and runs its WebSocket session. When the user is logged
 * in with a token, a launched effect opens a socket on the shared OkHttp client, and the listener
 * callbacks parse JSON frames, then hop to the main thread to update Compose state. A ready frame
 * replaces the list with history, msg appends, recalled rewrites a matching row, and error appends
 * a system notice. When the current socket closes or fails, status becomes closed, and a second
 * effect turns that into a delayed retry bump, which restarts the connect effect. Guests see a
 * login prompt instead of the list and input bar.
 */
package com.dalnevan.app.ui.chat

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnevan.app.data.Tracker
import com.dalnevan.app.ui.theme.bg
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.ink
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.textMain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

// 用户侧客服聊天（WebSocket，token 鉴权）
// 消息：服务端 json 推送 {type:'msg'|'ready'|'recalled'|'error', ...}
//   发送：{type:'msg', content}（content ≤500）
//   历史：ready 事件里的 history 数组（字段同 msg：id/sender/content/created_at）

private val http = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .pingInterval(25, TimeUnit.SECONDS)
    .build()

/**
 * Formats the device's current clock time, used for locally created rows and for live frames
 * without a usable timestamp.
 */
private fun nowHM() = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date())
/**
 * A string shorter than 16 characters yields an empty string, which live messages replace with
 * nowHM() but history rows keep as is.
 */
private fun hmOf(s: String): String = s.trim().let { if (it.length >= 16) it.substring(11, 16) else "" }   // "yyyy-MM-dd HH:mm:ss" → "HH:mm"

// 客服消息可能带 HTML，Compose Text 不解析：转成 \n + 去标签 + 常见实体；控制占位（图片/语音/其它标记）显示为简短标签。
private fun renderContent(raw: String): String {
    var s = raw
    // The FAQ marker is stripped before the other checks run, so those checks see the text that
    // follows it.
    if (s.startsWith("<!--faqans-->")) s = s.removePrefix("<!--faqans-->")   // FAQ 答复文本剥标记
    if (s.startsWith("<!--img-->")) return "[图片]"
    if (s.startsWith("<!--voice-->")) return "[语音]"
    // This catch-all must come after the image and voice checks, or every marked message would
    // show the generic label.
    if (s.startsWith("<!--")) return "[消息]"
    // Line breaks are inserted before the generic tag strip, which would otherwise delete <br> and
    // </p> without a trace. Entities are decoded after tags are gone, with &amp; last, so &amp;lt;
    // ends as the literal text &lt; and is not decoded twice into <.
    s = s.replace(Regex("(?i)<br\\s*/?>"), "\n")          // <br> → 换行
        .replace(Regex("(?i)</div>|</p>|</li>"), "\n")    // 块级收尾换行
        .replace(Regex("<[^>]+>"), "")                     // 去所有标签
        .replace("&nbsp;", " ").replace("&lt;", "<")
        .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
    // Three or more newlines in a row, for example from <br><br></div>, become a single blank
    // line, and then the edges are trimmed.
    return s.replace(Regex("\n{3,}"), "\n\n").trim()
}

@Composable
fun ChatScreen(loggedIn: Boolean, token: String?, onLogin: () -> Unit) {
    // Every update assigns a new list instead of mutating this one, so Compose sees the change.
    var messages by remember { mutableStateOf(listOf<ChatMessage>()) }
    var input by remember { mutableStateOf("") }
    var status by remember { mutableStateOf(if (loggedIn) "connecting" else "guest") }   // connecting | open | closed | guest
    var retry by remember { mutableStateOf(0) }           // 重连触发
    var openedAt by remember { mutableStateOf(0) }        // 上次连上时的 retry，重连次数从这里数
    var ws by remember { mutableStateOf<WebSocket?>(null) }
    // Keys for rows made on the device count down from -1. Server-derived keys are id*10+7, so the
    // two ranges do not meet while ids are non-negative.
    var nextKey by remember { mutableStateOf(-1L) }
    val listState = rememberLazyListState()

    // 自动切主线程：OkHttp 回调在子线程，Compose state 统一在主线程修改
    fun onMain(block: () -> Unit) {
        // A block posted from a callback thread runs later, in posting order, on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    fun append(m: ChatMessage) {
        messages = messages + m
    }

    // 连接客服通道，帧回调在主线程直接改状态。复用单例 http 长连接（带心跳），断线由 LaunchedEffect 重连。
    fun connect(token: String): WebSocket {
        // The token is appended as a query parameter, and a system property, falling back to the
        // default shown, chooses the endpoint.
        val req = Request.Builder().url(System.getProperty("fang8754.chat", "wss://chat.homes.example/ws/user") + "?token=$token").build()
        return http.newWebSocket(req, object : WebSocketListener() {
            // 建连成功 → 置在线；已是 guest 则不改
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Storing the current retry count here resets the 15-attempt budget that the
                // reconnect effect measures from openedAt.
                onMain { if (status != "guest") { status = "open"; openedAt = retry } }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // Parsing runs on the socket thread and only the state changes are posted. The
                    // try covers just the parse, because the posted block runs later, outside it.
                    val o = JSONObject(text)
                    onMain {
                        when (o.optString("type")) {
                            "recalled" -> {
                                // This is the same id*10+7 key that a msg or history row with that
                                // id received. If no row matches, the list is left unchanged apart
                                // from being reassigned.
                                val k = o.optLong("id", 0L) * 10 + 7
                                messages = messages.map { if (it.key == k) it.copy(text = "消息已撤回") else it }
                            }
                            "msg" -> {
                                val sender = o.optString("sender")
                                // A row counts as the user's own when sender is user, and as a
                                // system row when sender is system.
                                append(ChatMessage(o.optLong("id", 0L) * 10 + 7, sender == "user", renderContent(o.optString("content")), hmOf(o.optString("created_at")).ifEmpty { nowHM() }, system = sender == "system"))
                            }
                            "error" -> {
                                // Errors carry no server id, so they draw from the same descending
                                // counter as sent messages. For example, they take -3 and leave -4
                                // for the next local row.
                                val k = nextKey
                                nextKey = k - 1
                                append(ChatMessage(k, false, o.optString("msg").ifEmpty { "连接异常" }, nowHM(), system = true))
                            }
                            // ready：置在线并用 history 回填消息列表
                            "ready" -> {
                                // Ready sets open on its own, without depending on onOpen.
                                status = "open"
                                val arr = o.optJSONArray("history")
                                val hist = mutableListOf<ChatMessage>()
                                if (arr != null) for (i in 0 until arr.length()) {
                                    val m = arr.optJSONObject(i) ?: continue
                                    val s = m.optString("sender")
                                    // History rows get the same key id*10+7 as live messages,
                                    // so keys stay distinct and a recall finds them too.
                                    hist += ChatMessage(m.optLong("id", 0L) * 10 + 7, s == "user", renderContent(m.optString("content")), hmOf(m.optString("created_at")), system = s == "system")
                                }
                                // The list is replaced, not merged, so after a reconnect it holds
                                // exactly the server's history, and locally built rows with
                                // negative keys disappear.
                                messages = hist
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 非 JSON 帧忽略
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A guest must stay guest, and only the current socket's end counts, so a late
                // callback from an old socket cannot flip the screen into the reconnect loop.
                onMain { if (status != "guest" && webSocket === ws) status = "closed" }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onMain { if (status != "guest" && webSocket === ws) status = "closed" }
            }
        })
    }

    // 已登录 → 连上客服 WebSocket（OkHttp 长连接，自带心跳保活）
    LaunchedEffect(token, retry) {
        if (loggedIn && !token.isNullOrEmpty()) {
            // The previous socket is closed with a normal code before a new one replaces it in ws.
            // Any exception from closing is swallowed.
            try { ws?.close(1000, "reconnect") } catch (e: Exception) { }
            status = "connecting"
            ws = connect(token)
        } else status = "guest"
    }
    // 断线 3s 自动重连（连续最多 15 次）
    LaunchedEffect(status, retry) {
        // Each closed state waits 3 s and bumps retry, which restarts the connect effect above.
        // After 15 retries without an open, status stays closed and nothing reconnects.
        if (status == "closed" && retry - openedAt < 15) {
            // Example: the connection opened when retry was 4, so openedAt is 4. Each drop adds 1,
            // and once retry reaches 19 the difference is 15 and no further attempt is scheduled.
            delay(3000); retry += 1
        }
    }
    // ws is read at disposal time, so this closes whichever socket is current when the screen
    // leaves composition.
    DisposableEffect(Unit) { onDispose { runCatching { ws?.close(1000, "leave") } } }

    // 收到新消息自动滚到底
    LaunchedEffect(messages.size) {
        // Keyed on size, so a recall, or a history load with the same count, does not scroll.
        if (messages.isNotEmpty()) try { listState.animateScrollToItem(messages.size - 1) } catch (e: Exception) { }
    }
    // Runs when the screen first composes with loggedIn true, and again each time it changes back
    // to true.
    LaunchedEffect(loggedIn) { if (loggedIn) Tracker.event("chat", "chat") }

    Column(Modifier.fillMaxSize().background(bg).imePadding()) {     // ← 软键盘抬起 → 输入框自动顶上来

        // 头部
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(Color(0xFF0F3A2A), ink)))
                .statusBarsPadding().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(38.dp).clip(CircleShape).background(greenLight),
                    contentAlignment = Alignment.Center) { Text("💬", fontSize = 18.sp) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("在线客服", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Any status outside the three listed, guest in practice, shows the login
                    // hint.
                    Text(when (status) {
                        "connecting" -> "正在连接客服…"
                        "open" -> "示例置业 · 在线，消息秒回"
                        "closed" -> "连接已断开，正在重连…"
                        else -> "登录后可咨询房源、价格、贷款等问题"
                    }, color = Color(0xB3FFFFFF), fontSize = 10.5.sp)
                }
                // The dot is green only when open, amber while connecting, and muted for closed
                // and guest.
                Box(Modifier.size(8.dp).clip(CircleShape).background(
                    when (status) { "open" -> Color(0xFF35D07F); "connecting" -> Color(0xFFFFC24B); else -> muted }
                ))
            }
        }

        // The branch follows loggedIn, not status. A logged-in user with an empty token sees the
        // list while status stays guest, so sending stays disabled.
        if (!loggedIn) {
            // 未登录 → 登录引导
            Column(Modifier.fillMaxSize().padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text("💬", fontSize = 44.sp)
                Spacer(Modifier.height(14.dp))
                Text("登录后即可在线咨询", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("客服会看到你的会员信息和看过的房源，\n回复更准，聊天记录也不会丢。",
                    color = muted, fontSize = 12.5.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
                Spacer(Modifier.height(20.dp))
                // This only calls onLogin. Because the connect effect is keyed on token, a new
                // token passed in afterwards starts the connection.
                Box(Modifier.clip(RoundedCornerShape(24.dp)).background(green).clickable { onLogin() }
                    .padding(horizontal = 34.dp, vertical = 12.dp)) {
                    Text("登录 / 注册", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }
        } else {
            // 消息列表
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A fixed first row without a key, placed before the messages.
                item(content = ComposableSingletons.serviceNoticeItem)   // 顶部提示
                // Lazy list keys must be unique, which depends on the id*10+7 scheme for server
                // rows and the descending negative counter for local rows.
                items(messages, key = { it.key }) { m -> ChatMessageItem(m) }
            }

            // 输入栏 + 发送（灰底圆角输入框 + 绿色发送按钮）
            Row(
                Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f).heightIn(min = 40.dp).clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFFF3F7F5)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                    if (input.isEmpty()) Text("说说你想问的…", color = muted2, fontSize = 13.sp)
                    // An edit that would push past 500 characters is rejected whole, so a long
                    // paste leaves the previous text unchanged.
                    BasicTextField(
                        value = input, onValueChange = { if (it.length <= 500) input = it },
                        textStyle = TextStyle(color = textMain, fontSize = 13.5.sp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 4,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Whitespace-only input, or any status other than open, disables the button and
                // greys it out.
                val canSend = status == "open" && input.trim().isNotEmpty()
                Box(
                    Modifier.clip(RoundedCornerShape(20.dp))
                        .background(if (canSend) green else Color(0xFFDCE6E1))
                        .clickable(enabled = canSend) {
                            val text = input.trim()
                            input = ""
                            ws?.send(JSONObject().put("type", "msg").put("content", text).toString())
                            // The local copy takes the next negative key right after the frame is
                            // queued. The next ready frame replaces it with the server's history.
                            append(ChatMessage(nextKey--, true, text, nowHM()))
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) { Text("发送", color = if (canSend) Color.White else Color(0xFF9AA8A1),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
