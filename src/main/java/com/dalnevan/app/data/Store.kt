/*
 * Keeps local favorites and per-user browsing history as JSON arrays of houses in
 * SharedPreferences. Every change reads the whole stored list, edits it in memory and writes it
 * back through write, which keeps at most 60 entries. New items go to the front, so the cap drops
 * the oldest ones. Two houses count as the same only when both id and kind match.
 */
package com.dalnevan.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// ---------------- 本地收藏 / 浏览历史（SharedPreferences 存 JSON） ----------------
class Store(context: Context) {
    private val sp = context.getSharedPreferences("fang8754", Context.MODE_PRIVATE)

    /**
     * Returns an empty list when the key is missing or the stored text is not a valid JSON array,
     * and it skips array entries that are not objects.
     */
    private fun read(key: String): MutableList<House> {
        val raw = sp.getString(key, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            val list = mutableListOf<House>()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { list.add(parseHouse(it)) }
            }
            list
        } catch (e: Exception) { mutableListOf() }
    }

    // 最多保存 60 条
    private fun write(key: String, list: List<House>) {
        val arr = JSONArray()
        // Because new items are inserted at index 0, take(60) keeps the newest; for example, 60
        // stored plus one added gives 61, and the last one is cut.
        list.take(60).forEach { arr.put(houseToJson(it)) }
        sp.edit().putString(key, arr.toString()).apply()
    }

    // 收藏：本地
    fun favorites(): List<House> = read("favorites")
    fun isFavorite(id: Int, kind: String) = favorites().any { it.id == id && it.kind == kind }
    /**
     * Returns true when the house was added to the front and false when an existing entry was
     * removed.
     */
    fun toggleFavorite(h: House): Boolean {
        val list = read("favorites")
        val idx = list.indexOfFirst { it.id == h.id && it.kind == h.kind }
        return if (idx >= 0) { list.removeAt(idx); write("favorites", list); false }
        else { list.add(0, h); write("favorites", list); true }
    }

    // 浏览历史：按用户隔离（key=history_u{uid}），仅 uid > 0 时记录
    private fun historyKey(uid: Int) = "history_u$uid"
    /**
     * A null or non-positive uid has no history key, so it gets an empty list.
     */
    fun history(uid: Int?): List<House> = if (uid != null && uid > 0) read(historyKey(uid)) else emptyList()
    fun addHistory(h: House, uid: Int?) {
        if (uid == null || uid <= 0) return
        val key = historyKey(uid)
        // Dropping an earlier copy first moves a re-viewed house to the front instead of storing
        // it twice.
        val list = read(key).filterNot { it.id == h.id && it.kind == h.kind }.toMutableList()
        list.add(0, h); write(key, list)
    }
    fun clearHistory(uid: Int?) {
        if (uid != null && uid > 0) write(historyKey(uid), emptyList())
    }
    fun purgeLegacyHistory() = sp.edit().remove("history").apply()   // 清掉旧的全局（不分用户）历史

    // 用传入数据整体替换本地收藏
    fun replaceFavorites(list: List<House>) = write("favorites", list)
    fun clearFavorites() { write("favorites", emptyList()) }
}
