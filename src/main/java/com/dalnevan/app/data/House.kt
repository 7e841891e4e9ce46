/*
 * Holds one property listing, with defaults for all fields, plus a nested broker, a parameter map
 * and lists of further House records for units and similar listings. Computed getters turn the raw
 * fields into display strings for list cards and detail rows, joining only the non-empty parts.
 */
package com.dalnevan.app.data

data class House(
    val id: Int = 0,
    val kind: String = "house",       // 类别
    val type: String = "sale",       // 类型, 如 sale / new
    val typeName: String = "二手房",
    val title: String = "",
    val district: String = "",
    val community: String = "",
    val rooms: String = "",
    val area: Double = 0.0,          // 面积 ㎡
    val price: Double = 0.0,         // 价格
    val unit: String = "万",         // 价格单位
    val priceLabel: String = "", // 价格标签
    val unitPrice: Int = 0,
    val direction: String = "",
    val floor: String = "",           // 楼层
    val decor: String = "",           // 装修
    val tags: List<String> = emptyList(),
    val badge: String = "",
    val sizeInfo: String = "",        // 楼盘:建面信息
    val loc: String = "",
    val cover: String = "",
    val images: List<String> = emptyList(),
    val phone: String = "",           // 中介电话
    // 楼盘专属详情
    val opening: String = "",
    val office: String = "",
    val createdAt: String = "",
    // 经纪人
    val broker: Broker = Broker(),
    // 房源参数表(参数名 → 数值)
    val detail: Map<String, String> = emptyMap(),
    // 楼盘户型 / 同类推荐
    val units: List<House> = emptyList(),
    val similar: List<House> = emptyList()
) {
    // 列表卡片 meta 行
    // 楼盘 = 建面信息 · 区域 ; 其他 = 面积 · 房型 · 朝向/装修
    val metaLine: String
        get() {
            // Listings whose type is "new" show only the size info and the district; area, rooms
            // and direction are ignored.
            if (type == "new") {
                // Adds ㎡ only when it is missing, so "89-120" becomes "89-120㎡" while "89㎡" stays
                // unchanged.
                val size = if (sizeInfo.isNotEmpty() && !sizeInfo.contains("㎡")) "${sizeInfo}㎡" else sizeInfo
                return listOf(size, district)
                    .filter { it.isNotEmpty() }.joinToString(" · ")
            }
            // A zero or negative area yields an empty part, which the filter then drops.
            val areaStr = if (area > 0) "${fmtNum(area)}㎡" else ""
            // Decor appears only when direction is empty.
            val extra = if (direction.isNotEmpty()) direction else decor
            return listOf(areaStr, rooms, extra)
                .filter { it.isNotEmpty() }.joinToString(" · ")
        }

    // 房源明细参数行:房型 / 面积 / 朝向 / 楼层
    val paramLine: String
        get() = listOf(rooms, if (area > 0) "${fmtNum(area)}㎡" else "", direction, floor)
            .filter { it.isNotEmpty() }.joinToString(" / ")

    // 区域简称(去"区")
    val districtShort: String get() = district.replace("区", "")
}
