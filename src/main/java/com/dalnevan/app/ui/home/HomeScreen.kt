/*
 * Builds the home feed as one LazyColumn. It holds a header with search and market numbers, entry
 * rows for listing types and tools, and sections for districts, featured listings and news. Three
 * LaunchedEffect blocks fetch, independently, stats with districts, featured listings, and news.
 * Each writes either a value or an error string into its own pair of states. Every section reads
 * its pair the same way: show the value, else the error, else a spinner. User actions are not
 * handled here; they are passed up through the callback parameters.
 */
package com.dalnevan.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnevan.app.data.Api
import com.dalnevan.app.data.ApiException
import com.dalnevan.app.data.DistrictStat
import com.dalnevan.app.data.House
import com.dalnevan.app.data.NewsItem
import com.dalnevan.app.data.Stats
import com.dalnevan.app.ui.components.AppCard
import com.dalnevan.app.ui.components.EmptyBox
import com.dalnevan.app.ui.components.LoadingBox
import com.dalnevan.app.ui.components.SectionHead
import com.dalnevan.app.ui.components.TagPill
import com.dalnevan.app.ui.theme.bg
import com.dalnevan.app.ui.theme.cardBg
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.greenDark
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.ink
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.textMain

// 接口错误显示其提示语，其它异常给通用文案
private fun errText(e: Exception) = (e as? ApiException)?.message ?: "加载失败，请稍后再试"

/** 首页：搜索 + 行情 + 类型/工具入口 + 区域 + 精选房源 + 快报 */
@Composable
fun HomeScreen(
    onSearch: (String) -> Unit,
    onPick: (String) -> Unit,
    onDistrict: (String) -> Unit,
    onTool: (String) -> Unit,
    onOpenHouse: (House) -> Unit,
    goTab: (Int) -> Unit,
) {
    // q only holds the search box text. It is trimmed and handed to onSearch, and nothing here
    // loads results from it.
    var q by remember { mutableStateOf("") }
    // 各块数据独立加载：null 且无错误 = 加载中
    var stats by remember { mutableStateOf<Stats?>(null) }
    var statsErr by remember { mutableStateOf<String?>(null) }
    var districts by remember { mutableStateOf<List<DistrictStat>?>(null) }
    var districtErr by remember { mutableStateOf<String?>(null) }
    var featured by remember { mutableStateOf<List<House>?>(null) }
    var featuredErr by remember { mutableStateOf<String?>(null) }
    var news by remember { mutableStateOf<List<NewsItem>?>(null) }
    var newsErr by remember { mutableStateOf<String?>(null) }

    // Stats and districts share one coroutine because the district list may come from the stats
    // response. The other two effects run alongside it, so a slow or failed stats call does not
    // delay featured listings or news.
    LaunchedEffect(Unit) {
        // On failure the catch records the error and yields null. stats then stays null, and the
        // district step below still runs.
        val s = try { Api.stats() } catch (e: Exception) { statsErr = errText(e); null }
        stats = s
        // 行情里没有区域数据（或行情失败）时单独拉区域列表
        try { districts = s?.districts?.takeIf { it.isNotEmpty() } ?: Api.districts() }
        catch (e: Exception) { districtErr = errText(e) }
    }
    // Only sale listings are requested for the featured row.
    LaunchedEffect(Unit) {
        try { featured = Api.featured("sale") } catch (e: Exception) { featuredErr = errText(e) }
    }
    LaunchedEffect(Unit) {
        try { news = Api.news() } catch (e: Exception) { newsErr = errText(e) }
    }

    // 加载结果在此读取，列表项只拿到值：数据到达时本函数重组，各项随之更新
    val statsNow = stats; val statsErrNow = statsErr; val districtsNow = districts; val districtErrNow = districtErr
    val featuredNow = featured; val featuredErrNow = featuredErr; val newsNow = news; val newsErrNow = newsErr

    LazyColumn(Modifier.fillMaxSize().background(bg)) {
        // 头部：标题 + 搜索 + 行情
        item {
            // The gradient is applied before statusBarsPadding, so it fills the status bar area
            // while the title starts below it.
            Column(
                Modifier.fillMaxWidth()
                    .background(Brush.linearGradient(listOf(Color(0xFF0F3A2A), ink)))
                    .statusBarsPadding().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)
            ) {
                Text("8754找房", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("洛阳本地房产 · 买房租房一站搞定", color = Color(0xB3FFFFFF), fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White)
                        .padding(start = 14.dp, end = 5.dp, top = 5.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.weight(1f)) {
                        // 占位提示画在输入框下方，输入首字后消失
                        if (q.isEmpty()) Text("搜索小区、区域、关键词", color = muted2, fontSize = 13.sp)
                        // The keyboard's search action and the button both call onSearch with the
                        // trimmed text, so leading or trailing spaces never reach it. An empty box
                        // sends an empty string.
                        BasicTextField(
                            value = q, onValueChange = { q = it },
                            textStyle = TextStyle(color = textMain, fontSize = 13.sp),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { onSearch(q.trim()) }),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Box(
                        Modifier.clip(RoundedCornerShape(18.dp)).background(green)
                            .clickable { onSearch(q.trim()) }.padding(horizontal = 16.dp, vertical = 7.dp)
                    ) { Text("搜索", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
                Spacer(Modifier.height(14.dp))
                val s = statsNow
                // Loaded Stats are shown even if an error was also set. An error replaces the
                // spinner. The spinner shows only while both are null.
                when {
                    s != null -> Row(Modifier.fillMaxWidth()) {
                        StatCell("${s.avgPrice}万", "均价", Modifier.weight(1f))
                        StatCell("${s.sale}", "在售", Modifier.weight(1f))
                        StatCell("${s.newCount}", "新盘", Modifier.weight(1f))
                        StatCell("${s.rent}", "在租", Modifier.weight(1f))
                        // The last cell gets weight 1.3 for its longer label. The weights sum to
                        // 5.3, so it takes about 24.5% of the row and each other cell about 18.9%.
                        StatCell("${s.recent30}", "近30天新增", Modifier.weight(1.3f))
                    }
                    statsErrNow != null -> Text(statsErrNow, color = Color(0xB3FFFFFF), fontSize = 12.sp)
                    else -> LoadingBox()
                }
            }
        }
        // 房源类型入口
        item {
            Row(
                Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(14.dp)).background(cardBg)
                    .padding(vertical = 12.dp)
            ) {
                // The type keys sale, new, rent, shop and office go to onPick unchanged. They
                // match the keys of the list screen's type tabs.
                listOf(
                    Triple("🏘️", "二手房", "sale"), Triple("🏗️", "新房", "new"), Triple("🔑", "租房", "rent"),
                    Triple("🏪", "商铺", "shop"), Triple("🏢", "写字楼", "office")
                ).forEach { (icon, label, type) ->
                    Column(
                        Modifier.weight(1f).clickable { onPick(type) }.padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(Modifier.size(40.dp).clip(CircleShape).background(greenLight),
                            contentAlignment = Alignment.Center) { Text(icon, fontSize = 19.sp) }
                        Spacer(Modifier.height(6.dp))
                        Text(label, color = textMain, fontSize = 12.sp)
                    }
                }
            }
        }
        // 工具 + 客服入口
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each entry carries its own click lambda. The two calculators go through onTool
                // with loan or tax, while the consult entry calls goTab(2) instead.
                listOf(
                    Triple("🧮", "房贷计算", { onTool("loan") }),
                    Triple("🧾", "税费计算", { onTool("tax") }),
                    Triple("💬", "在线咨询", { goTab(2) })
                ).forEach { (icon, label, click) ->
                    Row(
                        Modifier.weight(1f).clip(RoundedCornerShape(13.dp)).background(cardBg)
                            .clickable { click() }.padding(horizontal = 10.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(icon, fontSize = 17.sp)
                        Spacer(Modifier.width(6.dp))
                        Text(label, color = textMain, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        item(content = ComposableSingletonsHomeScreen.districtHeaderItem)   // 按区域找房
        item {
            val list = districtsNow
            when {
                // In the second branch districtErrNow is always non-null, because the first branch
                // already took the case where both are null. The elvis only satisfies the type.
                list == null && districtErrNow == null -> LoadingBox()
                list == null -> EmptyBox(districtErrNow ?: "")
                list.isEmpty() -> EmptyBox("暂无区域数据")
                else -> LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Each district item gets the whole list and its index, and reports taps
                    // through onDistrict.
                    items(count = list.size, contentType = DistrictContentType(DistrictNoKey, list)) { i ->
                        DistrictItem(list, onDistrict)(this, i)
                    }
                }
            }
        }
        item { SectionHead("精选房源") }
        item {
            // Featured listings use the same order of checks as the district row: loading, then
            // error, then empty, then data.
            val list = featuredNow
            when {
                list == null && featuredErrNow == null -> LoadingBox()
                list == null -> EmptyBox(featuredErrNow ?: "")
                list.isEmpty() -> EmptyBox("暂无精选房源")
                else -> LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Taps on a featured card are passed up through onOpenHouse. The row gets the
                    // full list and picks each card by index.
                    items(count = list.size, contentType = HouseContentType(HouseNoKey, list)) { i ->
                        HouseItem(list, onOpenHouse)(this, i)
                    }
                }
            }
        }
        item(content = ComposableSingletonsHomeScreen.newsHeaderItem)    // 楼市快报
        // News cards are added as separate items of the outer list. Districts and featured
        // listings instead each sit inside one nested LazyRow item. So only the news cards on
        // screen are composed.
        val newsList = newsNow
        when {
            // Each news state adds exactly one item, except the data case, which adds one item per
            // NewsItem.
            newsList == null && newsErrNow == null -> item { LoadingBox() }
            newsList == null -> item { EmptyBox(newsErrNow ?: "") }
            newsList.isEmpty() -> item { EmptyBox("暂无资讯") }
            else -> items(newsList) { n -> NewsCard(n) }
        }
        // The spacer and the three fixed items after it always render, whether or not any section
        // loaded.
        item { Spacer(Modifier.height(6.dp)) }
        item(content = ComposableSingletonsHomeScreen.aboutItem)   // 关于
        item(content = ComposableSingletonsHomeScreen.trustBarItem)    // 信任条
        item(content = ComposableSingletonsHomeScreen.footerItem)   // 页脚
    }
}

/** 行情数字：上数值、下说明 */
@Composable
private fun StatCell(value: String, label: String, modifier: Modifier) {
    // Both lines are limited to one line, so a long number or label cannot push the cells out of
    // line with each other.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Color(0xB3FFFFFF), fontSize = 10.sp, maxLines = 1)
    }
}

/** 快报卡片：分类 + 日期、标题、摘要 */
@Composable
private fun NewsCard(n: NewsItem) {
    // Title and summary are each capped at two lines with an ellipsis, so card heights stay close
    // whatever the text length.
    AppCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp)) {
        Column(Modifier.fillMaxWidth().padding(13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer takes all free width, which pushes the date to the far
                // right.
                TagPill(n.category, solid = true)
                Spacer(Modifier.weight(1f))
                Text(n.date, color = muted2, fontSize = 10.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(n.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(n.summary, color = muted, fontSize = 11.5.sp, lineHeight = 18.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 关于卡片里的小标签 */
@Composable
internal fun SmallPill(text: String) {
    // Background is applied after clip and before padding. So the green fill follows the rounded
    // shape and also covers the padding. maxLines 1 keeps the pill on one line.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(10.dp)).background(greenLight).padding(horizontal = 8.dp, vertical = 3.dp),
        color = greenDark, fontSize = 10.sp, maxLines = 1
    )
}

/** 深色信任条的一格：图标在上、白色小字在下 */
@Composable
internal fun TrustItem(icon: String, label: String, modifier: Modifier) {
    // The modifier comes from the caller, so the item's width in a row is decided there. The icon
    // and label are centered on each other.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, fontSize = 20.sp)
        Spacer(Modifier.height(5.dp))
        Text(label, color = Color.White, fontSize = 10.5.sp)
    }
}
