/*
 * Shows a filterable, paged list of listings. ListScreen keeps every filter and paging value in
 * its own state holder, and loadHouses reads and writes those holders. One LaunchedEffect reloads
 * page 1 whenever a filter or searchSeq changes. A second watches the last visible row to fetch
 * further pages. The header, chip rows and district chip only change filter state, leaving loading
 * to the effects. The LazyColumn lists the listing rows first and one status item last.
 */
package com.dalnevan.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.app.data.Api
import com.dalnevan.app.data.ApiException
import com.dalnevan.app.data.House
import com.dalnevan.app.data.Tracker
import com.dalnevan.app.ui.components.EmptyBox
import com.dalnevan.app.ui.components.LoadingBox
import com.dalnevan.app.ui.theme.bg
import com.dalnevan.app.ui.theme.cardBg
import com.dalnevan.app.ui.theme.green
import com.dalnevan.app.ui.theme.greenDark
import com.dalnevan.app.ui.theme.greenLight
import com.dalnevan.app.ui.theme.line
import com.dalnevan.app.ui.theme.muted
import com.dalnevan.app.ui.theme.muted2
import com.dalnevan.app.ui.theme.textMain
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each TypeTab pairs the key sent to Api.houses with its tab label. The tab row shows them in this
 * order.
 */
private val TYPES = listOf(
    TypeTab("sale", "二手房"),
    TypeTab("new", "新房"),
    TypeTab("rent", "租房"),
    TypeTab("shop", "商铺"),
    TypeTab("office", "写字楼"),
)

// 价格区间：买卖类单位为万，租房为元/月。各组“不限”文字互不相同，便于按文字定位。
private val SALE_PRICES = listOf(
    RangeOpt("价格不限"),
    RangeOpt("100万以下", max = 100),
    RangeOpt("100-200万", 100, 200),
    RangeOpt("200-300万", 200, 300),
    RangeOpt("300万以上", min = 300),
)
private val RENT_PRICES = listOf(
    RangeOpt("价格不限"),
    RangeOpt("1500元以下", max = 1500),
    RangeOpt("1500-3000元", 1500, 3000),
    RangeOpt("3000元以上", min = 3000),
)
private val AREAS = listOf(
    RangeOpt("面积不限"),
    RangeOpt("70㎡以下", max = 70),
    RangeOpt("70-90㎡", 70, 90),
    RangeOpt("90-120㎡", 90, 120),
    RangeOpt("120㎡以上", min = 120),
)
/**
 * The empty key is the unrestricted choice and the initial value of rooms. The other keys are sent
 * as the rooms filter.
 */
private val ROOMS = listOf("" to "房型不限", "1" to "一室", "2" to "两室", "3" to "三室", "4" to "四室+")
private val SORTS = listOf(
    SortOpt("default", "默认排序"),
    SortOpt("price_asc", "总价从低到高"),
    SortOpt("price_desc", "总价从高到低"),
    SortOpt("area_desc", "面积从大到小"),
    SortOpt("newest", "最新发布"),
)

/**
 * Only rent gets RENT_PRICES; new, shop and office share the sale ranges.
 */
private fun pricesOf(type: String) = if (type == "rent") RENT_PRICES else SALE_PRICES

/** 按当前筛选加载一页房源；reset 时从第 1 页重新开始。翻页时 page 已由调用方加 1。 */
internal suspend fun loadHouses(
    priceOpt: RangeOpt,
    areaOpt: RangeOpt,
    items: SnapshotStateList<House>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableState<Int>,
    type: MutableState<String>,
    district: MutableState<String>,
    keyword: MutableState<String>,
    rooms: MutableState<String>,
    sort: MutableState<String>,
    total: MutableState<Int?>,
    hasMore: MutableState<Boolean>,
    reset: Boolean,
) {
    // Reset clears results and error, and hides the total and hasMore before the request. So the
    // old list and count disappear while page 1 loads.
    if (reset) {
        page.value = 1
        items.clear()
        error.value = null
        total.value = null
        hasMore.value = false
    }
    loading.value = true
    try {
        val r = Api.houses(
            type.value, district.value, keyword.value,
            priceOpt.min, priceOpt.max, areaOpt.min, areaOpt.max,
            rooms.value, sort.value, page.value,
        )
        // Rows are appended, so later pages extend the list and only a reset empties it.
        items.addAll(r.items)
        total.value = r.total
        // hasMore needs a non-empty page and fewer rows than total. With total 45 and pages of 20,
        // it is true after 20 and 40 rows and false at 45. An empty page also stops paging, even
        // if total claims more.
        hasMore.value = r.items.isNotEmpty() && items.size < r.total
        error.value = null
    } catch (e: CancellationException) {
        // 筛选变化取消了本次请求：不算失败
        throw e
    } catch (e: Exception) {
        // Only an ApiException's message is shown. Other failures, or an ApiException without a
        // message, show the generic text. Rows already loaded stay in place.
        error.value = (e as? ApiException)?.message ?: "加载失败"
    } finally {
        // loading is cleared in finally, so it also drops after a failure or a cancellation.
        loading.value = false
    }
}

/** 找房列表：类型 Tab + 关键词 + 价格/面积/房型/排序筛选，滚动到底自动加载下一页。 */
@Composable
fun ListScreen(type: String, district: String, q: String, onOpen: (House) -> Unit) {
    // These holders take type, district and q only on first composition. Later changes to those
    // parameters are not picked up while the screen stays composed.
    val selType = remember { mutableStateOf(type) }
    val selDistrict = remember { mutableStateOf(district) }
    val keyword = remember { mutableStateOf(q) }
    val rooms = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf("default") }
    val items = remember { mutableStateListOf<House>() }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(1) }
    val total = remember { mutableStateOf<Int?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    // The initial price option follows the starting type, so opening on rent starts from the rent
    // list's first entry.
    var priceOpt by remember { mutableStateOf(pricesOf(type)[0]) }
    var areaOpt by remember { mutableStateOf(AREAS[0]) }
    var input by remember { mutableStateOf(q) }
    var searchSeq by remember { mutableStateOf(0) }     // 重复搜索同一关键词也重新加载
    val listState = rememberLazyListState()

    // search trims the box text, logs it, and updates keyword and searchSeq together. Both are
    // keys of the reload effect, yet it restarts only once per recomposition.
    fun search() {
        val kw = input.trim()
        Tracker.event("search", "list", keyword = kw)
        keyword.value = kw
        searchSeq++
    }

    // 任一筛选变化 → 从第 1 页重新加载（须写在翻页 effect 之前，先置 loading）
    LaunchedEffect(selType.value, selDistrict.value, keyword.value, rooms.value, sort.value, priceOpt, areaOpt, searchSeq) {
        // reset = true puts page back to 1 before the request, so a new filter never continues the
        // old paging.
        loadHouses(priceOpt, areaOpt, items, loading, error, page, selType, selDistrict, keyword, rooms, sort, total, hasMore, reset = true)
    }
    // 滚动到接近末尾 → 加载下一页；筛选变化时重启，取消进行中的翻页请求
    LaunchedEffect(listState, selType.value, selDistrict.value, keyword.value, rooms.value, sort.value, priceOpt, areaOpt) {
        // The flow emits the index of the last visible row, or 0 before anything is laid out. The
        // collector gets the same state holders as loadHouses. searchSeq is not among this
        // effect's keys.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(LoadMoreCollector(items, hasMore, loading, page, priceOpt, areaOpt, error, selType, selDistrict, keyword, rooms, sort, total))
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        // 头部：标题 + 搜索框 + 类型 Tab
        Column(Modifier.fillMaxWidth().background(cardBg).statusBarsPadding().padding(start = 14.dp, end = 14.dp, top = 10.dp)) {
            Text("找房源", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(Color(0xFFF3F7F5))
                    .padding(horizontal = 14.dp, vertical = 10.dp)) {
                    if (input.isEmpty()) Text("输入小区、区域或关键词", color = muted2, fontSize = 13.sp)
                    BasicTextField(
                        value = input, onValueChange = { input = it },
                        textStyle = TextStyle(color = textMain, fontSize = 13.5.sp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search() }),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.width(8.dp))
                Box(Modifier.clip(RoundedCornerShape(20.dp)).background(green).clickable { search() }
                    .padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text("搜索", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                TYPES.forEach { t ->
                    val on = selType.value == t.key
                    // Tapping the active tab does nothing. Switching type also resets price to the
                    // new type's first option, because the sale and rent lists hold different
                    // ranges. Area, rooms and sort keep their values.
                    Column(
                        Modifier.clickable { if (!on) { selType.value = t.key; priceOpt = pricesOf(t.key)[0] } }
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(t.name, color = if (on) greenDark else muted, fontSize = 14.sp,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                        Spacer(Modifier.height(4.dp))
                        Box(Modifier.width(18.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(if (on) green else cardBg))
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))

        // 筛选条：价格 / 面积 / 房型 / 排序，各一行横向滚动
        Column(Modifier.fillMaxWidth().background(cardBg).padding(vertical = 6.dp)) {
            // The picked index is looked up in the same pricesOf list that produced the labels, so
            // label and option always match.
            ChipRow(pricesOf(selType.value).map { it.label }, priceOpt.label) { i -> priceOpt = pricesOf(selType.value)[i] }
            ChipRow(AREAS.map { it.label }, areaOpt.label) { i -> areaOpt = AREAS[i] }
            // Rooms and sort store keys, and their selected label is found by key. A sort key with
            // no match leaves no chip highlighted.
            ChipRow(ROOMS.map { it.second }, ROOMS.first { it.first == rooms.value }.second) { i -> rooms.value = ROOMS[i].first }
            ChipRow(SORTS.map { it.name }, SORTS.firstOrNull { it.key == sort.value }?.name ?: "") { i -> sort.value = SORTS[i].key }
        }

        // 当前区域（可清除）+ 总数
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing the district sets it to empty. That changes a key of both effects and
            // reloads from page 1.
            if (selDistrict.value.isNotEmpty()) {
                Box(Modifier.clip(RoundedCornerShape(12.dp)).background(greenLight)
                    .clickable { selDistrict.value = "" }.padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Text("区域：${selDistrict.value} ✕", color = greenDark, fontSize = 11.5.sp)
                }
            }
            Spacer(Modifier.weight(1f))
            // The count shows only after a page has loaded, because a reset sets total back to
            // null.
            total.value?.let { Text("共 $it 套", color = muted, fontSize = 11.5.sp) }
        }

        // 状态在此读取，末尾的状态项只拿到值：加载结果到达时本函数重组，状态项随之更新
        val isLoading = loading.value; val err = error.value; val count = total.value
        // 房源列表：行在前，状态（加载中/出错/无结果）放在末尾，最后可见下标即房源下标
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys join kind and id, for example sale-12. Rows stay matched to their listing
            // across appends, and the same id in two types cannot clash.
            items(
                count = items.size,
                key = ItemKey({ h -> (h as House).kind + "-" + h.id }, items),
                contentType = ItemContentType(NullContentType, items),
                itemContent = ItemContent(items, onOpen).content,
            )
            // The status item is always the last row. While not loading, with no error and with
            // results, it draws nothing. The empty message waits for count to be non-null, so it
            // never shows before the first response.
            item {
                when {
                    isLoading -> LoadingBox()
                    err != null -> EmptyBox(err)
                    items.isEmpty() && count != null -> EmptyBox("暂无符合条件的房源")
                }
            }
        }
    }
}

/** 一行横向滚动的筛选胶囊，选中项绿底白字 */
@Composable
private fun ChipRow(labels: List<String>, selected: String, onPick: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { i, label ->
            val on = label == selected
            // The highlighted chip is the one whose label equals selected. A tap passes its index
            // in labels back to the caller.
            Box(Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) green else Color(0xFFF3F7F5))
                .clickable { onPick(i) }.padding(horizontal = 12.dp, vertical = 5.dp)) {
                Text(label, color = if (on) Color.White else textMain, fontSize = 12.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}
