/*
 * Sends analytics events as JSON POSTs carrying an anonymous device id and the app version. init
 * must run first to load or create that id, and until it does, event drops everything silently.
 * Each event is posted on its own from a single background thread, so sends run one at a time in
 * call order and never on the caller's thread. Network or server errors are swallowed.
 */
package com.dalnevan.app.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// 轻量埋点（Android）：事件 POST 到 /api/track，附匿名 device 号与版本号
object Tracker {
    const val VERSION = "1.4.0"
    /**
     * A getter, so the system property is read on every send and can override the default
     * endpoint.
     */
    private val URL_TRACK get() = System.getProperty("fang8754.track", "https://app-host.example/api/track")
    private var device = ""                     // 随机生成、持久化的匿名设备号（非硬件 ID）
    private val pool = Executors.newSingleThreadExecutor()

    fun init(context: Context) {
        if (device.isNotEmpty()) return
        val sp = context.applicationContext.getSharedPreferences("fang8754_device", Context.MODE_PRIVATE)
        var d = sp.getString("device", null)
        if (d.isNullOrEmpty()) {                // 首次启动生成随机匿名 id
            // A UUID without hyphens has 32 hex characters, and only the first 24 are kept.
            d = UUID.randomUUID().toString().replace("-", "").take(24)
            sp.edit().putString("device", d).apply()
        }
        device = d
    }

    fun event(name: String, page: String = "", target: String = "", keyword: String = "") {
        // Events are dropped, not queued, before init or when the name is empty.
        if (device.isEmpty() || name.isEmpty()) return
        val e = JSONObject().apply {
            put("event", name)
            if (page.isNotEmpty()) put("page", page)
            // target is cut to 150 characters and keyword to 60; empty fields are left out of the
            // JSON.
            if (target.isNotEmpty()) put("target", target.take(150))
            if (keyword.isNotEmpty()) put("keyword", keyword.take(60))
        }
        pool.execute { send(listOf(e)) }   // 单条即时发送
    }

    // 已登录时附带 Bearer token
    private fun send(events: List<JSONObject>) {
        var conn: HttpURLConnection? = null
        try {
            val body = JSONObject().apply {
                put("device", device)
                put("ver", VERSION)
                put("events", JSONArray(events))
            }.toString()
            conn = (URL(URL_TRACK).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 6000; readTimeout = 8000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "Fang8754-Android/$VERSION")
                setRequestProperty("X-Client", "android/$VERSION")
                // The token is read at send time, so an event queued before login can still go out
                // authenticated.
                Session.token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // The response body is read and discarded; the status code only picks which stream to
            // read.
            val code = conn.responseCode
            (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
        } catch (_: Exception) { /* 埋点失败不影响主流程 */ }
        finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }
}
