/*
 * Holds two fixed lazy-list item lambdas: a section header that introduces similar listings and a
 * closing footer note. Each is a val in an object, so one lambda instance is created once and
 * shared by every list that passes it as item content.
 */
package com.dalnevan.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.muted2

object ComposableSingletons {
    /**
     * Header row with an accent bar, a gap, a bold title and a smaller muted subtitle, all
     * vertically centered.
     */
    val similarHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 18.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // A 4×15 dp bar; it is clipped to the 3 dp rounded shape before the green background
            // is drawn, so the fill follows the rounded corners.
            Box(Modifier.size(width = 4.dp, height = 15.dp).clip(RoundedCornerShape(3.dp)).background(green))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title all the width left over, which pushes the subtitle to the
            // row's end edge.
            Text("相似房源", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("按小区·区域·价位推荐", fontSize = 10.5.sp, color = muted2)
        }
    }

    /**
     * The footer spans the full width so the centered text sits in the middle, and the 16 dp top
     * padding separates it from the items above.
     */
    val footerNoteItem: @Composable LazyItemScope.() -> Unit = {
        Text("房源信息由经纪人维护，以实际看房为准", Modifier.fillMaxWidth().padding(top = 16.dp),
            color = muted2, fontSize = 10.sp, textAlign = TextAlign.Center)
    }
}
