/*
 * Renders one chat message from a ChatMessage and picks one of three layouts from its flags.
 * system is checked first, so a message that is both system and mine is still centered. Otherwise
 * mine decides the side, the bubble shape and the colors. The time line is drawn only when the
 * time string is non-empty.
 */
package com.dalnevan.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.textMain

// 一条聊天消息：自己的靠右绿底，客服的靠左白底，系统提示居中小字
@Composable
fun ChatMessageItem(m: ChatMessage) {
    if (m.system) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(m.text, color = muted, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)
            if (m.time.isNotEmpty()) Text(m.time, color = muted, fontSize = 10.sp)
        }
    } else {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
            // 气泡靠近发送方一侧的上角收窄
            val shape = if (m.mine) RoundedCornerShape(14.dp, 4.dp, 14.dp, 14.dp) else RoundedCornerShape(4.dp, 14.dp, 14.dp, 14.dp)
            // Modifier order matters here. clip comes before background, so the fill follows the
            // bubble shape. padding comes after background, so the color also covers the padding.
            // widthIn caps the bubble at 270dp, so long text wraps instead of spanning the row.
            Text(
                m.text,
                Modifier.widthIn(max = 270.dp).clip(shape).background(if (m.mine) green else Color.White)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                color = if (m.mine) Color.White else textMain, fontSize = 14.sp, lineHeight = 20.sp,
            )
            if (m.time.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(m.time, color = muted, fontSize = 10.sp)
            }
        }
    }
}
