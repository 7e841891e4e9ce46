/*
 * Renders the bold, 14 sp acknowledgement label for a button row, tinted with the theme's
 * greenDark colour.
 */
package com.dalnevan.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalnevan.app.ui.theme.greenDark

@Composable
fun RowScope.AcknowledgeButtonLabel() {
    Text("我知道了", color = greenDark, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
