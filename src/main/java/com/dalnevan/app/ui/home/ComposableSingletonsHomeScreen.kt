/*
 * Holds composable lambdas for the home screen as fields of one object, so each is created once
 * and reused. Most take a LazyItemScope receiver and can be passed as item content in a lazy list,
 * while aboutContent has no receiver and fits anywhere. The fields are var with @JvmField, so code
 * in the module can replace a lambda and later readers get the new one. Each renders fixed text
 * only, with no parameters or state.
 */
package com.dalnevan.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnevan.app.ui.components.AppCard
import com.dalnevan.app.ui.components.SectionHead
import com.dalnevan.app.ui.theme.ink
import com.dalnevan.app.ui.theme.muted2

internal object ComposableSingletonsHomeScreen {
    /**
     * The LazyItemScope receiver is not used by the body; it only lets this header be passed where
     * lazy item content is expected.
     */
    @JvmField
    internal var districtHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SectionHead("按区域找房")
    }

    @JvmField
    internal var newsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SectionHead("楼市快报")
    }

    /**
     * The 12.dp horizontal padding sits outside AppCard and insets the card from the list edges,
     * while the 15.dp padding on the Column spaces the text from the card's own edge.
     */
    @JvmField
    internal var aboutItem: @Composable LazyItemScope.() -> Unit = {
        AppCard(modifier = Modifier.padding(horizontal = 12.dp)) {
            Column(
                modifier          = Modifier.padding(15.dp)
            ) {
                Text("关于 8754找房", fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "8754找房是洛阳本地房产服务平台，覆盖二手房、新房、租房、商铺写字楼。" +
                            "房源信息真实可核验，经纪人一对一服务，看房、算账、签约一站式搞定。", color = Color(0xFF7C8D85),
                    fontSize = 11.5.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(10.dp))
                // Row does not wrap, so on a narrow screen the four tags stay on one line rather
                // than moving to a second.
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    listOf("洛阳本地", "真实房源", "购房工具", "经纪人服务").forEach { SmallPill(it) }
                }
            }
        }
    }

    /**
     * Modifier order matters here: the first padding is the outer margin, clip then background
     * paint a rounded band inside it, and the last padding insets content vertically only; putting
     * background before clip would paint square corners.
     */
    @JvmField
    internal var trustBarItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 14.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(ink)
                .padding(vertical = 13.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Each TrustItem has weight(1f), so the four split the row width equally, a quarter
            // each, and Alignment.Top aligns their tops if one grows taller.
            TrustItem("🛡️", "真实房源", Modifier.weight(1f))
            TrustItem("📷", "实拍图片", Modifier.weight(1f))
            TrustItem("🤝", "专人带看", Modifier.weight(1f))
            TrustItem("📝", "合规交易", Modifier.weight(1f))
        }
    }

    /**
     * Same body as the card in aboutItem, but without the card and without a LazyItemScope
     * receiver, so it can be used outside a lazy list.
     */
    @JvmField
    internal var aboutContent: @Composable () -> Unit = {
        Column(
            modifier          = Modifier.padding(15.dp)
        ) {
            // Text and spacing repeat aboutItem exactly, so a change to one needs the same change
            // in the other.
            Text("关于 8754找房", fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "8754找房是洛阳本地房产服务平台，覆盖二手房、新房、租房、商铺写字楼。" +
                        "房源信息真实可核验，经纪人一对一服务，看房、算账、签约一站式搞定。", color = Color(0xFF7C8D85),
                fontSize = 11.5.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                listOf("洛阳本地", "真实房源", "购房工具", "经纪人服务").forEach { SmallPill(it) }
            }
        }
    }

    /**
     * The \n splits the footer into two centred lines, and lineHeight 17.sp at fontSize 10.sp sets
     * the gap between them.
     */
    @JvmField
    internal var footerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text      = "8754找房 · 洛阳本地房产 App\n房源数据实时同步 · 在线客服随时问",
            modifier  = Modifier
                .fillMaxWidth()
                .padding(vertical = 18.dp),
            color     = muted2,
            fontSize  = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}
