/*
 * Shows two calculator cards in a scrolling list: a mortgage estimate that switches between equal
 * installments and equal principal, and a deed tax estimate. Each card keeps its inputs as raw
 * strings in rememberSaveable state, parses them on every recomposition and shows either result
 * rows or a hint, so results always follow the current text. initSection is looked up in SECTIONS
 * to choose the item the list first shows. ToolCard, NumField, Choice, ResultRow and Hint are the
 * shared pieces both cards are built from.
 */
package com.dalnevan.app.ui.tools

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.data.fmtMoney
import com.dalnevan.app.data.fmtNum
import com.dalnevan.app.ui.components.AppCard
import com.dalnevan.app.ui.theme.bg
import com.dalnevan.app.ui.theme.greenDark
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.orange
import com.dalnevan.app.ui.theme.textMain
import kotlin.math.pow

// 工具区块，顺序即列表中卡片的顺序（列表第 0 项是头部）
private val SECTIONS = listOf("loan", "tax")

/** 购房工具：房贷计算 + 税费计算。initSection 为空时停在第一块。 */
@Composable
fun ToolsScreen(initSection: String) {
    // indexOf gives -1 for an empty or unknown name and 0 for "loan", and both open at the top;
    // "tax" gives 1, so the list starts at item 2, TaxCard.
    val idx = SECTIONS.indexOf(initSection)
    // 第一块保留头部在顶上；其它区块直接滚到对应卡片（下标 +1 跳过头部）
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = if (idx > 0) idx + 1 else 0)

    // The order of items here must match SECTIONS plus the one header item; adding a card before
    // TaxCard without updating SECTIONS would make "tax" open on the wrong card.
    LazyColumn(Modifier.fillMaxSize().background(bg), state = listState) {
        // The header is item 0, which the +1 offset above counts on.
        item(content = ComposableSingletonsToolsScreen.headerItem)
        item { LoanCard() }
        item { TaxCard() }
        // The footer comes after every card, so it never shifts the card indices.
        item(content = ComposableSingletonsToolsScreen.footerNoteItem)
    }
}

/** 房贷计算：等额本息 / 等额本金 */
@Composable
private fun LoanCard() {
    // Inputs stay strings so partial text such as "3." or an empty field survives edits and
    // rotation; the amount is in units of 10,000 yuan.
    var amount by rememberSaveable { mutableStateOf("100") }   // 万
    var years by rememberSaveable { mutableStateOf("30") }
    var rate by rememberSaveable { mutableStateOf("3.1") }      // 年利率 %
    var byPrincipal by rememberSaveable { mutableStateOf(false) }   // false=等额本息，true=等额本金

    ToolCard("房贷计算", "按月还款估算") {
        NumField("贷款金额(万)", amount, "输入贷款金额") { amount = it }
        NumField("年限(年)", years, "输入贷款年限") { years = it }
        NumField("年利率(%)", rate, "输入年利率") { rate = it }
        Spacer(Modifier.height(12.dp))
        // Choice reports an index, and index 1 means equal principal.
        Choice(listOf("等额本息", "等额本金"), if (byPrincipal) 1 else 0) { byPrincipal = it == 1 }
        Spacer(Modifier.height(14.dp))

        val a = amount.trim().toDoubleOrNull()
        val y = years.trim().toIntOrNull()
        val r0 = rate.trim().toDoubleOrNull()
        if (a == null || !a.isFinite() || a <= 0 || y == null || y <= 0 || y > 100 || r0 == null || !r0.isFinite() || r0 < 0) {
            Hint("请输入有效的金额、年限和利率")
        } else {
            // Converts 10,000-yuan units to yuan: 100 becomes 1,000,000.
            val p = a * 10000
            // Months: 30 years gives 360.
            val n = y * 12
            // Monthly rate as a fraction: 3.1 becomes 0.031 / 12, about 0.0025833.
            val r = r0 / 100 / 12
            if (!byPrincipal) {
                // 等额本息：M = P·r·(1+r)^n / ((1+r)^n − 1)；利率为 0 时 M = P/n
                val m = if (r == 0.0) p / n else (1 + r).pow(n).let { k -> p * r * k / (k - 1) }
                // With the defaults, k is about 2.5315 and the installment about 4,270 yuan; the
                // totals use the unrounded m, about 1,537,000 repaid and 537,000 interest.
                ResultRow("每月月供", "${fmtMoney(Math.round(m))} 元", true)
                ResultRow("利息总额", "${fmtMoney(Math.round(m * n - p))} 元")
                ResultRow("还款总额", "${fmtMoney(Math.round(m * n))} 元")
            } else {
                // 等额本金：首月 P/n + P·r，之后每月递减 (P/n)·r
                val interest = p * r * (n + 1) / 2
                // First month is principal share plus interest on the full loan: with the defaults
                // 2,777.78 + 2,583.33 gives 5,361 yuan.
                ResultRow("首月月供", "${fmtMoney(Math.round(p / n + p * r))} 元", true)
                // Shown with two decimals because the monthly drop is small: 2,777.78 × 0.0025833
                // gives 7.18 with the defaults.
                ResultRow("每月递减", "${String.format("%.2f", p / n * r)} 元")
                // Interest is r times the balance before each month, p·r·(n + (n−1) + … + 1)/n =
                // p·r·(n+1)/2, about 466,292 yuan with the defaults.
                ResultRow("利息总额", "${fmtMoney(Math.round(interest))} 元")
                ResultRow("还款总额", "${fmtMoney(Math.round(p + interest))} 元")
            }
        }
    }
}

/** 税费计算：契税 */
@Composable
private fun TaxCard() {
    var price by rememberSaveable { mutableStateOf("200") }   // 万
    var area by rememberSaveable { mutableStateOf("120") }    // ㎡
    // Index 1 of the choice below sets this to true.
    var second by rememberSaveable { mutableStateOf(false) }  // false=首套，true=二套

    ToolCard("税费计算", "契税估算") {
        NumField("房屋总价(万)", price, "输入房屋总价") { price = it }
        NumField("面积(㎡)", area, "输入建筑面积") { area = it }
        Spacer(Modifier.height(12.dp))
        Choice(listOf("首套", "二套"), if (second) 1 else 0) { second = it == 1 }
        Spacer(Modifier.height(14.dp))

        val pr = price.trim().toDoubleOrNull()
        val ar = area.trim().toDoubleOrNull()
        // Both price and area must parse to finite positive numbers before any tax is shown.
        if (pr == null || !pr.isFinite() || pr <= 0 || ar == null || !ar.isFinite() || ar <= 0) {
            Hint("请输入有效的房价和面积")
        } else {
            // 90㎡ 及以下 1%；以上首套 1.5%、二套 2%
            val pct = if (ar <= 90) 1.0 else if (second) 2.0 else 1.5
            // The price is converted to yuan before applying pct: 200 at 120㎡ as a first home
            // gives 2,000,000 × 1.5 / 100 = 30,000 yuan, a second home gives 40,000, and 90㎡ or
            // less gives 20,000 either way.
            ResultRow("契税", "${fmtMoney(Math.round(pr * 10000 * pct / 100))} 元", true)
            ResultRow("契税税率", "${fmtNum(pct)}%")
        }
    }
}

/** 卡片外框：标题 + 副标题 + 内容 */
@Composable
private fun ToolCard(title: String, sub: String, content: @Composable () -> Unit) {
    // The outer padding spaces the cards apart inside the list.
    AppCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(sub, color = muted2, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Content is placed in this Column, so the fields, choice and results a card emits
            // stack top to bottom.
            content()
        }
    }
}

/** 标签 + 浅色圆角输入框（空值时显示占位文字） */
@Composable
private fun NumField(label: String, value: String, placeholder: String, onChange: (String) -> Unit) {
    // Each field starts with its own spacer, so cards can list NumFields back to back.
    Spacer(Modifier.height(10.dp))
    Text(label, color = muted, fontSize = 11.5.sp)
    Spacer(Modifier.height(5.dp))
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF8FAF9))
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        // The placeholder is drawn in the same Box under the field and shows only while the value
        // is empty.
        if (value.isEmpty()) Text(placeholder, color = muted2, fontSize = 14.sp)
        BasicTextField(
            value = value,
            onValueChange = { v -> onChange(v.take(12)) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = textMain, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
    }
}

/** 二选一胶囊 */
@Composable
private fun Choice(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // A selected index outside the options leaves no pill highlighted.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEachIndexed { i, t ->
            val on = i == selected
            // clickable comes before padding, so the padded pill area responds to taps.
            Box(
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(if (on) greenLight else Color(0xFFF3F7F5))
                    .clickable { onSelect(i) }
                    .padding(horizontal = 16.dp, vertical = 7.dp),
            ) {
                Text(
                    t, color = if (on) greenDark else muted, fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/** 结果行：左侧名称，右侧数值（主结果用橙色加粗） */
@Composable
private fun ResultRow(label: String, value: String, main: Boolean = false) {
    // The label takes the spare width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = muted, fontSize = 13.sp)
        Text(
            value, color = if (main) orange else textMain,
            fontSize = if (main) 18.sp else 14.sp, fontWeight = if (main) FontWeight.ExtraBold else FontWeight.SemiBold,
        )
    }
}

/**
 * Shown in place of the results when the inputs fail to parse.
 */
@Composable
private fun Hint(text: String) {
    Text(text, Modifier.padding(vertical = 6.dp), color = muted2, fontSize = 12.5.sp)
}
