@file:JvmName("UserKt")

package com.dalnevan.app.data

import org.json.JSONObject

/**
 * Missing keys give 0 or "", which match the User defaults.
 */
fun parseUser(o: JSONObject) = User(o.optInt("id"), o.optString("phone"), o.optString("phone_raw"),
    o.optString("nickname"), o.optString("avatar"), o.optString("created_at"))
