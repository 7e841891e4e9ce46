/*
 * Renders a phone-number sign-in screen that asks for a text-message verification code and also
 * registers numbers that have no account yet. All input, flags and messages live in remembered
 * Compose state inside LoginScreen. The local functions sendCode and doLogin check that state,
 * then start coroutines on the composition's scope, which update the same state for the UI to
 * redraw. A countdown effect slows down repeated code requests. The login path calls Api.login,
 * then Session.save, then Favorites.syncOnLogin, and calls onLoggedIn last, only if the screen is
 * still active. Two constant texts feed a dialog that shows the terms or the privacy policy.
 */
package com.dalnevan.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.Favorites
import com.dalnevan.app.data.Session
import com.dalnevan.app.ui.theme.greenDark
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.textMain
import com.dalnevan.app.ui.theme.ink
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 手机号登录/注册页。
 * 未注册的手机号会自动创建账号，无需单独的注册步骤。
 */
@Composable
fun LoginScreen(
    onClose: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    // Passed only to Favorites.syncOnLogin after a successful login.
    val context = LocalContext.current
    // This scope is cancelled when LoginScreen leaves composition, so in-flight send and login
    // coroutines stop with the screen.
    val scope = rememberCoroutineScope()

    // Raw field contents; the change handlers below keep phone at up to 11 digits and code at up
    // to 6 digits.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var showDoc by remember { mutableStateOf<String?>(null) } // "terms" / "privacy"
    // Seconds until a new code may be requested; 0 means sending is allowed again.
    var countdown by remember { mutableStateOf(0) }
    // In-flight flags: they block repeat taps and switch button labels while a request runs.
    var sending by remember { mutableStateOf(false) }
    var logging by remember { mutableStateOf(false) }
    // error and tip are shown as separate lines under the code field, so both can be visible at
    // once.
    var error by remember { mutableStateOf<String?>(null) }
    var tip by remember { mutableStateOf<String?>(null) }

    // Keyed on countdown, so each decrement restarts this effect and the chain ticks once per
    // second. Setting countdown to 60 gives 60 ticks down to 0, where the branch is skipped and
    // the chain stops.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // Requires 11 digits starting with 1 and a second digit from 3 to 9. For example, 13812345678
    // passes and 12812345678 fails.
    fun checkPhone(): Boolean = phone.trim().matches(Regex("^1[3-9]\\d{9}$"))

    fun sendCode() {
        // Same guard as the button's enabled state, so a second call during a send or a countdown
        // does nothing.
        if (sending || countdown > 0) return
        if (!checkPhone()) { error = "请输入正确的 11 位手机号"; tip = null; return }
        error = null
        scope.launch {
            sending = true
            try {
                val resp = Api.sendCode(phone.trim())
                // The countdown starts only after the server answers without throwing; a failed
                // send leaves the button usable right away.
                countdown = 60
                tip = resp.msg
                // When the response carries a code, it fills the field and replaces the server's
                // tip text with the auto-fill notice.
                if (resp.devCode != null) { // 测试模式：服务端直接回传验证码
                    code = resp.devCode
                    tip = "测试模式：验证码已自动填入"
                }
            } catch (e: Exception) {
                // The exception message is shown as is; the fixed text is used only when the
                // message is null.
                error = e.message ?: "发送失败"
            } finally {
                sending = false
            }
        }
    }

    fun doLogin() {
        // Checks run in this order, so only the first problem found is reported: phone, then a 4-6
        // digit code, then agreement.
        if (logging) return
        if (!checkPhone()) { error = "请输入正确的 11 位手机号"; return }
        if (!code.trim().matches(Regex("^\\d{4,6}$"))) { error = "请输入验证码"; return }
        if (!agreed) { error = "请先阅读并同意用户协议"; return }
        error = null
        scope.launch {
            logging = true
            try {
                // Any throw from Api.login skips Session.save and everything after it and lands in
                // the outer catch.
                val (token, user) = Api.login(phone.trim(), code.trim())
                // The session is stored before the favorites sync, so the user stays signed in
                // even if the sync throws.
                Session.save(token, user)
                // 收藏同步失败不影响登录
                try {
                    // The empty catch below also swallows a cancellation raised inside this call,
                    // which is why the coroutine's state is checked again before navigating.
                    Favorites.syncOnLogin(context, token)
                } catch (_: Exception) {
                }
                // If the scope was cancelled, ensureActive throws, and onLoggedIn is never
                // reached.
                ensureActive()   // 同步期间登录页已关闭：不再跳转
                onLoggedIn()
            } catch (e: Exception) {
                error = e.message ?: "登录失败"
            } finally {
                // Runs on success, failure and cancellation, so the button never stays stuck on
                // the busy label.
                logging = false
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // 渐变品牌头
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(Color(0xFF0F3A2A), Color(0xFF08211A)))),
            contentAlignment = Alignment.TopStart,
        ) {
            // statusBarsPadding keeps the header content below the status bar while the gradient
            // behind it still reaches the top edge.
            Column(Modifier.statusBarsPadding().padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 30.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onClose),
                        contentAlignment = Alignment.Center,
                    ) { Text("✕", color = Color.White, fontSize = 17.sp) }
                    // Takes up the rest of the row, which keeps the close button at the start
                    // edge.
                    Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White),
                        contentAlignment = Alignment.Center,
                    ) { Text("8754", color = greenDark, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold) }
                    Spacer(Modifier.width(11.dp))
                    Column {
                        Text("8754找房", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text("手机号登录 / 注册", color = Color(0x99FFFFFF), fontSize = 11.sp)
                    }
                }
            }
        }

        // Main form area under the header.
        Column(Modifier.padding(top = 22.dp, start = 22.dp, end = 22.dp, bottom = 22.dp)) {
            // 权益提示
            Text("登录后可以", color = muted2, fontSize = 11.5.sp)
            Spacer(Modifier.height(8.dp))
            // Fixed benefit chips, laid out with 8 dp gaps.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("收藏云端同步", "预约记录", "跨设备使用").forEach { t ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .background(greenLight)
                            .padding(horizontal = 9.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Text(t, color = greenDark, fontSize = 10.5.sp) }
                }
            }

            Spacer(Modifier.height(22.dp))
            Text("手机号", color = muted, fontSize = 11.5.sp)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xFFF8FAF9))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The +86 prefix is display only and is never sent with the number.
                Text("+86", color = muted, fontSize = 14.sp)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.width(1.dp).height(16.dp).background(Color(0xFFE3ECE7)))
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn under the empty text field inside the same Box and
                    // disappears once a digit is typed.
                    if (phone.isEmpty()) Text("请输入 11 位手机号", color = muted2, fontSize = 14.sp)
                    BasicTextField(
                        value = phone,
                        onValueChange = { v -> phone = v.filter(Char::isDigit).take(11); error = null },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = textMain, fontSize = 15.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                        singleLine = true,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Text("验证码", color = muted, fontSize = 11.5.sp)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color(0xFFF8FAF9))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) {
                    // Same placeholder overlay as the phone field.
                    if (code.isEmpty()) Text("6 位短信验证码", color = muted2, fontSize = 14.sp)
                    BasicTextField(
                        value = code,
                        onValueChange = { v -> code = v.filter(Char::isDigit).take(6); error = null },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = textMain, fontSize = 15.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        singleLine = true,
                    )
                }
                // Controls only the colors; clickability is set separately on the modifier below.
                val sendable = countdown <= 0 && !sending
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (sendable) greenLight else Color(0xFFEDF3EF))
                        .clickable(enabled = countdown == 0 && !sending, onClick = ::sendCode)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        when {
                            // sending is checked first: after a successful send, countdown is
                            // already 60 while sending stays true until finally, so "sending"
                            // shows until then.
                            sending -> "发送中…"
                            countdown > 0 -> "${countdown}s 后重发"
                            else -> "获取验证码"
                        },
                        color = if (sendable) greenDark else muted2,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Each message line gets its own 8 dp spacer and appears only when its value is
            // non-null.
            tip?.let { Spacer(Modifier.height(8.dp)); Text(it, color = greenDark, fontSize = 11.5.sp) }
            error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Color(0xFFD33A3A), fontSize = 12.sp) }

            Spacer(Modifier.height(18.dp))
            // 协议勾选
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the circle and its caption toggle agreement. The document links have their
                // own click targets, so tapping a link opens the dialog without changing agreed.
                Row(
                    modifier = Modifier.clickable { agreed = !agreed; error = null },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(if (agreed) green else Color(0xFFE3ECE7)),
                        contentAlignment = Alignment.Center,
                    ) { if (agreed) Text("✓", color = Color.White, fontSize = 9.sp) }
                    Spacer(Modifier.width(7.dp))
                    Text("我已阅读并同意", color = muted, fontSize = 10.5.sp)
                }
                Text(
                    "《用户协议》",
                    color = greenDark,
                    fontSize = 10.5.sp,
                    modifier = Modifier.clickable { showDoc = "terms" },
                )
                Text("与", color = muted, fontSize = 10.5.sp)
                Text(
                    "《隐私政策》",
                    color = greenDark,
                    fontSize = 10.5.sp,
                    modifier = Modifier.clickable { showDoc = "privacy" },
                )
            }

            // While logging, the button switches to a paler gradient and ignores taps, matching
            // the guard at the top of doLogin.
            Spacer(Modifier.height(16.dp))
            // 登录/注册按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.linearGradient(
                            if (logging) listOf(Color(0xFF7FCDAA), Color(0xFF5FA98A))
                            else listOf(green, greenDark)
                        )
                    )
                    .clickable(enabled = !logging, onClick = ::doLogin)
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Label follows the same logging flag as the button's enabled state.
                Text(
                    if (logging) "登录中…" else "登录 / 注册",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(12.dp))
            // Static notice that login registers unknown numbers automatically.
            Text(
                "未注册的手机号将自动创建账号；登录即表示同意我们的服务条款。",
                modifier = Modifier.fillMaxWidth(),
                color = muted2, fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
            )
        }

        // 协议/隐私弹窗
        showDoc?.let { doc ->
            val isTerms = doc == "terms"
            // Tapping outside the dialog or its button both set showDoc to null, which removes the
            // dialog on the next recomposition. Any value other than "terms" shows the privacy
            // text. The body is capped at 400 dp high and scrolls.
            AlertDialog(
                onDismissRequest = { showDoc = null },
                confirmButton = {
                    TextButton(onClick = { showDoc = null }) { AcknowledgeButtonLabel() }
                },
                title = { Text(if (isTerms) "用户协议" else "隐私政策", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
                text = {
                    Text(
                        if (isTerms) TERMS else PRIVACY,
                        modifier = Modifier
                            .heightIn(max = 400.dp)
                            .verticalScroll(rememberScrollState()),
                        color = textMain, fontSize = 12.sp, lineHeight = 20.sp,
                    )
                },
                containerColor = Color.White,
            )
        }
    }
}

/**
 * trimIndent removes the blank first and last lines of this raw string; the body lines have no
 * shared indent, so they stay as written.
 */
private val PRIVACY = """
一、我们收集的信息
1. 手机号：用于登录、注册与身份识别。
2. 验证码记录：用于校验登录，5 分钟内有效。
3. 收藏与浏览记录：登录后同步到云端，便于跨设备使用。
4. 预约信息：您主动填写的称呼、手机号与需求，用于经纪人联系您。

二、我们如何使用
仅在提供上述服务所必需的范围内使用，不会出售您的个人信息。

三、存储与安全
1. 登录令牌有效期 30 天，服务端仅保存加密摘要。
2. 数据存储于中国境内的服务器，采用 HTTPS 加密传输。
3. 您可随时在“我的 - 退出登录”终止登录状态。

四、第三方
短信验证码由腾讯云短信服务发送，仅传递手机号与验证码内容。

五、您的权利
您可以要求查询、更正或删除您的个人信息，也可注销账号，请在 App 内「聊天」联系客服处理。

六、未成年人
未满 18 周岁的用户请在监护人陪同下使用本平台。
""".trimIndent()

/**
 * Shown when showDoc is "terms"; trimmed the same way as the privacy text.
 */
private val TERMS = """
一、服务内容
8754找房（以下简称“本平台”）为洛阳本地房产信息服务平台，提供二手房、新房、租房、商铺写字楼的浏览、搜索、收藏、预约看房及购房计算工具等服务。

二、账号
1. 您使用手机号 + 短信验证码登录，未注册的手机号将自动创建账号。
2. 您应保证手机号为本人所有，并对该账号下的行为负责。
3. 如发现账号被他人使用，请及时在 App 内「聊天」联系客服处理。

三、信息与房源
1. 平台房源信息由经纪人或合作方提供，平台已尽力核验，但不构成交易承诺。
2. 实际价格、面积、产权等以产权证明及双方签订的合同为准。
3. 请勿利用本平台发布虚假信息或从事违法活动。

四、预约与联系
您提交的预约看房信息将提供给对应经纪人，用于电话或短信与您联系。

五、免责
因不可抗力、网络故障、第三方服务中断导致的损失，本平台在法律允许范围内不承担责任。

六、其他
本协议的解释与争议解决适用中华人民共和国法律。如本协议有更新，将在 App 内公示。
""".trimIndent()
