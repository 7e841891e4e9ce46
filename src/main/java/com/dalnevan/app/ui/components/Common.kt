/*
 * Shared Compose building blocks for card containers, remote images, section headers, tag pills,
 * loading and empty states, and two house listing cards. None of them hold state: each one draws
 * only from its arguments and returns clicks through the lambdas it is given. The card functions
 * chain shadow, clip, background and click in that order, so the shadow falls outside the rounded
 * shape and the click ripple stays inside it. The house cards read fields from a House value and
 * put RemoteImage over a box filled with Placeholder, so a tint shows before the picture arrives.
 */
package com.dalnevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnevan.app.data.House
import com.dalnevan.app.ui.theme.cardBg
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.greenDark
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.line
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.orange
import com.dalnevan.app.ui.theme.textMain

/**
 * Corner shape for AppCard only; the house cards build their own 15.dp rounded shape.
 */
val CardShape = RoundedCornerShape(16.dp)

/**
 * The same tint is used as RemoteImage's loading and error painter and as the background behind
 * house card images, so the image area looks the same while loading, on failure and before layout.
 */
private val Placeholder = Color(0xFFE7F2EC)

/** 卡片容器：轻阴影 + 圆角 + 可选点击 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first, so its size or padding sits outside the shadow. The let
    // adds clickable only when onClick is non-null, so cards with no handler get no ripple and no
    // click semantics.
    Box(
        modifier = modifier
            .shadow(3.dp, CardShape, ambientColor = Color(0x140E2A20), spotColor = Color(0x140E2A20))
            .clip(CardShape)
            .background(cardBg)
            .let { if (onClick != null) it.clickable { onClick() } else it },
        contentAlignment = Alignment.TopStart
    ) { content() }
}

/** 远程图（加载中/失败时显示占位色） */
@Composable
fun RemoteImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Passing null as contentDescription marks the image as decorative to accessibility services.
    // Placeholder and error use the same painter, so a failed load looks the same as one still in
    // progress.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        placeholder = ColorPainter(Placeholder),
        error = ColorPainter(Placeholder)
    )
}

/**
 * Section header with a small green accent bar, a bold title and optional action text at the right
 * edge.
 */
@Composable
fun SectionHead(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 18.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(4.dp, 15.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(green)
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the title all width left over after the bar and the action, which
        // pushes the action to the right end.
        Text(
            title,
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = textMain
        )
        // The action text appears whenever it is non-null, but it is clickable only if onAction is
        // also given; otherwise it is a plain label.
        if (action != null) {
            Text(
                action,
                fontSize = 12.sp,
                color = greenDark,
                fontWeight = FontWeight.SemiBold,
                modifier = if (onAction != null) Modifier.clickable { onAction() } else Modifier
            )
        }
    }
}

/** 标签胶囊 */
@Composable
fun TagPill(text: String, solid: Boolean = false) {
    // solid switches between the green theme pair and a neutral grey pair for the background and
    // the text.
    val bg = if (solid) greenLight else Color(0xFFEEF1F4)
    val fg = if (solid) greenDark else Color(0xFF54606B)
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = bg
    ) {
        Text(
            text = text,
            fontSize = 9.5.sp,
            color = fg,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.5.dp)
        )
    }
}

/**
 * Centres a small green spinner in a full-width box with 32.dp padding. The caller's modifier is
 * applied before fillMaxWidth and padding.
 */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = green)
    }
}

/**
 * Centred muted message for lists that have nothing to show, padded by 36.dp on each side.
 */
@Composable
fun EmptyBox(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(36.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 13.sp, color = muted2)
    }
}

/** 小卡片 */
@Composable
fun HouseCardItem(h: House, width: Int = 178, onClick: () -> Unit) {
    // Fixed-width vertical card. The Int width is turned into dp, so the default 178 gives 178.dp.
    // Unlike AppCard, it is always clickable.
    Column(
        modifier = Modifier
            .width(width.dp)
            .shadow(3.dp, RoundedCornerShape(15.dp), ambientColor = Color(0x140E2A20), spotColor = Color(0x140E2A20))
            .clip(RoundedCornerShape(15.dp))
            .background(cardBg)
            .clickable { onClick() }
    ) {
        // The image area is fixed at 106.dp tall. Its Placeholder background shows until the image
        // paints over it.
        Box(modifier = Modifier.fillMaxWidth().height(106.dp).background(Placeholder)) {
            RemoteImage(h.cover, modifier = Modifier.fillMaxSize())
            // The badge is drawn only for a non-empty string. With no align modifier, it sits at
            // the Box's default top-start corner.
            if (h.badge.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x8C0E2A20))
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                ) { Text(h.badge, fontSize = 9.5.sp, color = Color.White, fontWeight = FontWeight.Bold) }
            }
            // The type chip is always drawn at the top-end corner, whatever typeName holds.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xEBFFFFFF))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) { Text(h.typeName, fontSize = 9.sp, color = greenDark) }
        }
        Column(modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 9.dp, bottom = 11.dp)) {
            Text(
                h.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = textMain,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // The meta line is cut to one line and ends with an ellipsis when it is too long.
            Text(h.metaLine, fontSize = 10.5.sp, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(h.priceLabel, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = orange)
                // The unit price appears only when it is positive: 25000 shows "25000元/㎡" after
                // the total, while 0 or a negative value shows the total alone.
                if (h.unitPrice > 0) {
                    Spacer(Modifier.width(4.dp))
                    Text("${h.unitPrice}元/㎡", fontSize = 9.5.sp, color = muted2)
                }
            }
        }
    }
}

/** 横向卡片，含标签行 + 底部价格 */
@Composable
fun HouseRowItem(h: House, onClick: () -> Unit) {
    // Horizontal card. The padding comes after clickable, so the padded margin is part of the tap
    // target too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(15.dp), ambientColor = Color(0x120E2A20), spotColor = Color(0x120E2A20))
            .clip(RoundedCornerShape(15.dp))
            .background(cardBg)
            .clickable { onClick() }
            .padding(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Fixed 116 by 92 dp thumbnail with its own rounded clip and Placeholder background.
        Box(
            modifier = Modifier
                .size(116.dp, 92.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Placeholder)
        ) {
            RemoteImage(h.cover, modifier = Modifier.fillMaxSize())
            if (h.badge.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .padding(6.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0x8C0E2A20))
                        .padding(horizontal = 6.dp, vertical = 1.5.dp)
                ) { Text(h.badge, fontSize = 9.sp, color = Color.White) }
            }
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column all width left beside the thumbnail and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                h.title,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            Text(h.paramLine, fontSize = 11.sp, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Shows at most the first three tags. A shorter list shows all of them, and an
                // empty list leaves the row empty.
                h.tags.take(3).forEach { t -> TagPill(t) }
            }
            // Takes the column's leftover height, pushing the price row to the bottom when the
            // column is taller than its content.
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(h.priceLabel, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = orange)
                if (h.unitPrice > 0) {
                    Spacer(Modifier.width(5.dp))
                    Text("${h.unitPrice}元/㎡", fontSize = 10.sp, color = muted2)
                }
                // Pushes the district text to the right edge of the price row.
                Spacer(Modifier.weight(1f))
                Text(h.district, fontSize = 10.sp, color = muted2)
            }
        }
    }
}

/**
 * Full-width 1.dp rule in the theme's line colour.
 */
@Composable
fun DividerLine() = Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(line))

/**
 * Translucent white circle with centred white text, sized from an Int given in dp.
 */
@Composable
fun CircleIcon(text: String, size: Int = 30) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Color(0x24FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // The font scales with the circle: the default 30 gives 12.6.sp and 40 gives 16.8.sp.
        Text(text, color = Color.White, fontSize = (size * 0.42).sp)
    }
}
