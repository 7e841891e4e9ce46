/*
 * Converts server JSON into House and Stats values, turns a House back into JSON, and formats
 * numbers for display. parseHouse reads each field with a fallback, so missing keys never throw.
 * It hands nested "units" and "similar" arrays to toHouseList, which calls parseHouse again for
 * every object element. parseStats builds the per-district list the same tolerant way. houseToJson
 * writes the same key names back, but it leaves out detail, units, similar, phone, opening and
 * office. Parsing its output therefore gives those fields their defaults.
 */
package com.dalnevan.app.data

import org.json.JSONArray
import org.json.JSONObject

/** 数字显示：整数去掉小数位，否则保留一位小数。 */
fun fmtNum(v: Double): String =
    if (v == v.toInt().toDouble()) v.toInt().toString() else String.format("%.1f", v)

/**
 * Groups thousands using the default locale, e.g. 1234567 becomes "1,234,567" under an English
 * locale.
 */
fun fmtMoney(v: Long): String = String.format("%,d", v)

/**
 * Missing string keys read as empty strings, and missing numbers read as 0. The exceptions are
 * kind "house", type "sale", unit "万" and broker score 90.
 */
fun parseHouse(o: JSONObject): House {
    // When "broker" is absent, b is null and every Broker field below takes its fallback.
    val b = o.optJSONObject("broker")
    val d = o.optJSONObject("detail")
    val detail = mutableMapOf<String, String>()
    // Only non-empty values are kept, so detail keys whose value is an empty string are dropped;
    // non-string values are stored as their string form.
    if (d != null) for (k in d.keys()) {
        val v = d.optString(k); if (v.isNotEmpty()) detail[k] = v
    }
    // A null array yields an empty list, and each element is read with optString.
    fun JSONArray?.strList(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { this.optString(it) }
    return House(
        id = o.optInt("id"),
        kind = o.optString("kind", "house"),
        type = o.optString("type", "sale"),
        typeName = o.optString("type_name", ""),
        title = o.optString("title"),
        district = o.optString("district"),
        community = o.optString("community"),
        rooms = o.optString("rooms"),
        area = o.optDouble("area", 0.0),
        price = o.optDouble("price", 0.0),
        unit = o.optString("unit", "万"),
        priceLabel = o.optString("price_label"),
        unitPrice = o.optInt("unit_price"),
        direction = o.optString("direction"),
        floor = o.optString("floor"),
        decor = o.optString("decor"),
        tags = o.optJSONArray("tags").strList(),
        badge = o.optString("badge"),
        sizeInfo = o.optString("size_info"),
        loc = o.optString("loc"),
        cover = o.optString("cover"),
        images = o.optJSONArray("images").strList(),
        phone = o.optString("phone"),
        opening = o.optString("opening"),
        office = o.optString("office"),
        createdAt = o.optString("created_at"),
        broker = Broker(
            name = b?.optString("name") ?: "",
            store = b?.optString("store") ?: "",
            score = b?.optInt("score", 90) ?: 90,
        ),
        detail = detail,
        units = o.optJSONArray("units").toHouseList(),
        similar = o.optJSONArray("similar").toHouseList(),
    )
}

/**
 * Elements that are not JSON objects are skipped rather than failing the whole list.
 */
private fun JSONArray?.toHouseList(): List<House> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { this.optJSONObject(it)?.let(::parseHouse) }

/**
 * The JSON key "new" maps to newCount. An absent "districts" array gives an empty district list.
 */
fun parseStats(o: JSONObject): Stats {
    val arr = o.optJSONArray("districts")
    val list = mutableListOf<DistrictStat>()
    if (arr != null) for (i in 0 until arr.length()) {
        // Non-object entries in the array are skipped.
        val x = arr.optJSONObject(i) ?: continue
        list += DistrictStat(
            name = x.optString("name"), count = x.optInt("count"),
            sale = x.optInt("sale"), rent = x.optInt("rent"),
            newCount = x.optInt("new"), avgPrice = x.optInt("avg_price"),
            avgUnit = x.optInt("avg_unit"),
        )
    }
    return Stats(
        avgPrice = o.optInt("avg_price"), sale = o.optInt("sale"), rent = o.optInt("rent"),
        newCount = o.optInt("new"), shop = o.optInt("shop"), office = o.optInt("office"),
        recent30 = o.optInt("recent30"), districts = list,
    )
}

fun houseToJson(h: House): JSONObject = JSONObject().apply {
    put("id", h.id); put("kind", h.kind); put("type", h.type); put("type_name", h.typeName)
    put("title", h.title); put("district", h.district); put("community", h.community)
    put("rooms", h.rooms); put("area", h.area); put("price", h.price); put("unit", h.unit)
    put("price_label", h.priceLabel); put("unit_price", h.unitPrice); put("direction", h.direction)
    put("floor", h.floor); put("decor", h.decor); put("badge", h.badge); put("size_info", h.sizeInfo)
    put("loc", h.loc); put("cover", h.cover); put("created_at", h.createdAt)
    // Lists are wrapped as JSON arrays so they read back through strList in parseHouse.
    put("tags", JSONArray(h.tags)); put("images", JSONArray(h.images))
    put("broker", JSONObject().also {
        it.put("name", h.broker.name); it.put("store", h.broker.store); it.put("score", h.broker.score)
    })
}
