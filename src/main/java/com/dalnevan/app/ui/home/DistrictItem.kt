/*
 * Draws one district row of a lazy list as a white, rounded, shadowed card with its name over its
 * sale count and average price. A tap sends the district name to onDistrict through a remembered
 * DistrictClick.
 */
package com.dalnevan.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnevan.app.data.DistrictStat
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.textMain

internal class DistrictItem(private val items: List<DistrictStat>, private val onDistrict: (String) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list and must be below items.size, or this throws.
        val stat = items[i]
        // Shadow comes before clip so it is drawn outside the rounded bounds, since clipping first
        // would cut it off. Both use the same 13dp corner.
        val modifier = Modifier.shadow(2.dp, shape = RoundedCornerShape(13.dp), ambientColor = Color(0x120E2A20), spotColor = Color(0x120E2A20)).clip(RoundedCornerShape(13.dp)).background(Color.White)
        // Keyed on onDistrict and stat, so recompositions reuse one callback object until either
        // changes.
        val click = remember(onDistrict, stat) { DistrictClick(onDistrict, stat) }
        // clickable sits before padding, so the whole card, padding included, takes taps.
        Column(modifier = modifier.clickable(onClick = click).padding(horizontal = 14.dp, vertical = 9.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stat.name, color = textMain, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text("${stat.sale} 套 · 均 ${stat.avgPrice}万", color = muted2, fontSize = 9.5.sp)
        }
    }
}
