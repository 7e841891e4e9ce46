/*
 * Keeps a reusable composable lambda for a lazy list item that shows a fixed, two-line service
 * notice in small, muted, centered text. Because it is a val in an object, one lambda instance is
 * created once and reused wherever it is passed.
 */
package com.dalnevan.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.ui.theme.muted

internal object ComposableSingletons {
    /**
     * Full width lets TextAlign.Center center each line across the row, and the 18 sp line height
     * spaces the two lines apart.
     */
    val serviceNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "有问题随时问，客服 9:00-21:00 在线。\n涉及房源价格、贷款、税费、带看都可以直接说。",
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = muted, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 18.sp
        )
    }
}
