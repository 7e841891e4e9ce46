/*
 * Keeps the login token and user in Compose state, so readers recompose on login or logout, and
 * mirrors them into private SharedPreferences so they survive restarts. init must run first: until
 * it does, sp is null and save, updateUser and clear change only memory.
 */
package com.dalnevan.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

object Session {
    private const val SP = "fang8754_session"
    private var sp: SharedPreferences? = null

    var token by mutableStateOf<String?>(null); private set
    var user by mutableStateOf<User?>(null); private set
    val isLoggedIn get() = !token.isNullOrEmpty()

    /**
     * Repeat calls return at once. A stored user that fails to parse leaves user null even if the
     * token loaded.
     */
    fun init(ctx: Context) {
        if (sp != null) return
        val s = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
        sp = s
        token = s.getString("token", null)
        s.getString("user", null)?.takeIf { it.isNotEmpty() }?.let {
            try { user = parseUser(JSONObject(it)) } catch (_: Exception) { }
        }
    }

    fun save(newToken: String, u: User) {
        token = newToken; user = u
        // apply writes to disk asynchronously, while the in-memory state changes immediately.
        sp?.edit()?.putString("token", newToken)?.putString("user", userToJson(u).toString())?.apply()
    }

    fun updateUser(u: User) {
        user = u
        sp?.edit()?.putString("user", userToJson(u).toString())?.apply()
    }

    fun clear() {
        token = null; user = null
        sp?.edit()?.remove("token")?.remove("user")?.apply()
    }

    /**
     * Returns null when logged out, otherwise "Bearer " followed by the token.
     */
    fun authHeader(): String? = token?.let { "Bearer $it" }

    private fun userToJson(u: User) = JSONObject().apply {
        put("id", u.id); put("phone", u.phone); put("phone_raw", u.phoneRaw)
        put("nickname", u.nickname); put("avatar", u.avatar); put("created_at", u.createdAt)
    }
}
