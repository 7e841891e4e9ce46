package com.dalnevan.app.data

data class User(val id: Int = 0, val phone: String = "", val phoneRaw: String = "",
                val nickname: String = "", val avatar: String = "", val createdAt: String = "") {
    /**
     * Falls back to "我" when there is no nickname.
     */
    val initial get() = if (nickname.isNotEmpty()) nickname.take(1) else "我"
}
