/*
 * Models a user and builds one from a JSON object.
 */
package com.dalnevan.app.data

import org.json.JSONObject

data class User(val id: Int = 0, val phone: String = "", val phoneRaw: String = "",
                val nickname: String = "", val avatar: String = "", val createdAt: String = "") {
    val initial get() = if (nickname.isNotEmpty()) nickname.take(1) else "我"
}

/**
 * Missing keys fall back to 0 or an empty string, matching the constructor defaults.
 */
fun parseUser(o: JSONObject) = User(o.optInt("id"), o.optString("phone"), o.optString("phone_raw"),
    o.optString("nickname"), o.optString("avatar"), o.optString("created_at"))
