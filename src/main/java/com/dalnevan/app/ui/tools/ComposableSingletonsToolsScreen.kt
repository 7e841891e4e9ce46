/*
 * Holds two fixed composable lambdas for a lazy list: a header row with a title and subtitle, and
 * a centered disclaimer footer. Each is typed as a LazyItemScope extension, so it can be passed
 * directly as the content of a lazy list item. Because each is stored once in an object, the same
 * lambda instance is reused on every recomposition. Neither takes input, so their text and styling
 * never change.
 */
package com.dalnevan.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnevan.app.ui.theme.muted2

// Static list items of the tools screen.
object ComposableSingletonsToolsScreen {
  // Header row with the screen title and subtitle.
  internal val headerItem: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(
                horizontal = 14.dp,
                vertical = 14.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // Because statusBarsPadding comes after background, the white extends under the status bar,
      // while the text starts 14 dp below the inset.
      Text(
          "购房工具",
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold,
      )
      // The 8 dp gap separates the 17 sp bold title from the 11 sp muted subtitle, and
      // CenterVertically aligns both on a shared center line.
      Spacer(Modifier.width(8.dp))
      Text(
          "买房前先算清楚",
          color = muted2,
          fontSize = 11.sp,
      )
    }
  }

  // Disclaimer shown at the end of the list.
  internal val footerNoteItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "以上工具结果为估算，仅供参考",
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = 20.dp),
        color = muted2,
        fontSize = 10.5.sp,
        textAlign = TextAlign.Center,
    )
  }
}
