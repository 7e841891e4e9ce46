/*
 * Wraps a JSON-over-HTTP backend for listings, news, leads, login and favorites behind suspend
 * functions. Every public call moves to the IO dispatcher, builds a path and an optional JSON
 * body, and goes through one blocking request routine. That routine sets headers, attaches a
 * bearer token when one is given, and turns non-2xx replies and transport failures into
 * ApiException. Replies are parsed with org.json, mostly through optional getters, so absent
 * fields become 0, empty strings or false rather than errors. Calls that need a token take it as
 * an argument, except lead submission, which reads it from Session.
 */
package com.dalnevan.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * This is a getter, so the system property is read again on every request and a change applies
     * to the next call. Paths are appended by plain concatenation, so each must start with a
     * slash.
     */
    val BASE get() = System.getProperty("fang8754.api", "https://api.house.example/api")

    // ---------- 底层请求 ----------

    private fun open(path: String, method: String, body: String?, token: String?): String {
        // Declared outside try so the finally block can disconnect even when setup or the request
        // fails part-way.
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Fang8754-Android/1.4.0")
                setRequestProperty("X-Client", "android/1.4.0")
                // doOutput must be set before the output stream is requested below; bodiless GET
                // and DELETE leave it off.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // A null or empty token sends no Authorization header, so anonymous calls share
                // this path.
                if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode  // 触发连接；HTTP 错误码不会抛异常
            // On a 4xx or 5xx the body is in errorStream, which can be null; the text then falls
            // back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                // When the error body is JSON, its detail field becomes the message. Otherwise,
                // for example a 502 with an HTML page, the message carries the code, as 请求失败(502).
                val detail = try { JSONObject(text).optString("detail", "") } catch (_: Exception) { "" }
                throw ApiException(detail.ifEmpty { "请求失败($code)" }, code)
            }
            return text
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("网络连接失败，请检查网络", -1)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * These verbs only choose the method and serialise the body; all of them share the error
     * mapping in open.
     */
    private fun get(path: String, token: String? = null) = open(path, "GET", null, token)
    private fun post(path: String, body: JSONObject, token: String? = null) = open(path, "POST", body.toString(), token)
    private fun put(path: String, body: JSONObject, token: String? = null) = open(path, "PUT", body.toString(), token)
    private fun delete(path: String, token: String? = null) = open(path, "DELETE", null, token)

    /**
     * Uses form-style encoding, so a space becomes +; applied to query values only.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---------- 公共数据 ----------

    suspend fun stats(): Stats = withContext(Dispatchers.IO) {
        parseStats(JSONObject(get("/stats")))
    }

    suspend fun districts(): List<DistrictStat> = withContext(Dispatchers.IO) {
        // This reply is a bare JSON array, not wrapped in items like the other list endpoints;
        // entries that are not objects are skipped.
        val arr = JSONArray(get("/districts"))
        val out = ArrayList<DistrictStat>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                DistrictStat(
                    name = o.optString("name"),
                    sale = o.optInt("sale"),
                    rent = o.optInt("rent"),
                    newCount = o.optInt("new"),
                    avgPrice = o.optInt("avg_price"),
                    avgUnit = o.optInt("avg_unit"),
                    count = o.optInt("sale"),
                )
            )
        }
        out
    }

    suspend fun houses(
        type: String = "sale",
        district: String = "",
        q: String = "",
        priceMin: Int? = null, priceMax: Int? = null,
        areaMin: Int? = null, areaMax: Int? = null,
        rooms: String = "",
        sort: String = "default",
        page: Int = 1,
        size: Int = 10,
    ): HousePage = withContext(Dispatchers.IO) {
        // type, sort, page and size are always sent; the other filters are added only when
        // non-empty or non-null, so a call with defaults requests
        // /houses?type=sale&sort=default&page=1&size=10.
        val sb = StringBuilder("/houses?type=").append(enc(type))
            .append("&sort=").append(enc(sort)).append("&page=").append(page).append("&size=").append(size)
        if (district.isNotEmpty()) sb.append("&district=").append(enc(district))
        if (q.isNotEmpty()) sb.append("&q=").append(enc(q))
        if (rooms.isNotEmpty()) sb.append("&rooms=").append(enc(rooms))
        priceMin?.let { sb.append("&price_min=").append(it) }
        priceMax?.let { sb.append("&price_max=").append(it) }
        areaMin?.let { sb.append("&area_min=").append(it) }
        areaMax?.let { sb.append("&area_max=").append(it) }
        val obj = JSONObject(get(sb.toString()))
        val items = ArrayList<House>()
        val arr = obj.optJSONArray("items")
        // A missing items array yields an empty page rather than an error; total, page and size
        // fall back to 0 when absent.
        if (arr != null) for (i in 0 until arr.length()) {
            val h = arr.optJSONObject(i) ?: continue
            items.add(parseHouse(h))
        }
        HousePage(items, obj.optInt("total"), obj.optInt("page"), obj.optInt("size"))
    }

    suspend fun house(id: Int, kind: String = "house"): House = withContext(Dispatchers.IO) {
        parseHouse(JSONObject(get("/houses/$id?kind=$kind")))
    }

    suspend fun featured(type: String = "sale", limit: Int = 6): List<House> = withContext(Dispatchers.IO) {
        val arr = JSONObject(get("/featured?type=$type&limit=$limit")).optJSONArray("items")
        val out = ArrayList<House>()
        if (arr != null) for (i in 0 until arr.length()) {
            // The continue inside the argument skips non-object entries before parseHouse is
            // reached.
            out.add(parseHouse(arr.optJSONObject(i) ?: continue))
        }
        out
    }

    suspend fun news(limit: Int = 5): List<NewsItem> = withContext(Dispatchers.IO) {
        val arr = JSONObject(get("/news?limit=$limit")).optJSONArray("items")
        val out = ArrayList<NewsItem>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(NewsItem(o.optInt("id"), o.optString("title"), o.optString("category", "资讯"), o.optString("summary"), o.optString("date")))
        }
        out
    }

    suspend fun postLead(
        name: String, phone: String, msg: String,
        houseId: Int, houseTitle: String, kind: String,
    ): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("name", name); put("phone", phone); put("msg", msg)
            put("house_id", houseId); put("house_title", houseTitle); put("kind", kind)
            put("source", "android")   // 标记线索来源为安卓端
        }
        // Success is the reply's ok flag, false when absent, while a non-2xx status still throws
        // from open. A null Session.token sends the lead without authorization.
        JSONObject(post("/leads", body, Session.token)).optBoolean("ok", false)
    }

    // ---------- 认证 ----------

    data class CodeResp(val ok: Boolean, val msg: String, val devCode: String?)

    suspend fun sendCode(phone: String): CodeResp = withContext(Dispatchers.IO) {
        val body = JSONObject().put("phone", phone).put("scene", "login")
        val r = JSONObject(post("/auth/send-code", body))
        /**
         * An empty dev_code is mapped to null so callers can test for its presence.
         */
        CodeResp(r.optBoolean("ok", false), r.optString("msg"), r.optString("dev_code").takeIf { it.isNotEmpty() })
    }

    suspend fun login(phone: String, code: String): Pair<String, User> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("phone", phone).put("code", code)
        val r = JSONObject(post("/auth/login", body))
        // A reply without a token yields an empty string here, whereas a missing user object
        // throws.
        val token = r.optString("token")
        val user = parseUser(r.optJSONObject("user") ?: throw ApiException("登录返回异常"))
        token to user
    }

    suspend fun me(token: String): Pair<User, Int> = withContext(Dispatchers.IO) {
        val r = JSONObject(get("/auth/me", token))
        val user = parseUser(r.optJSONObject("user") ?: throw ApiException("登录已失效"))
        // The favorites count defaults to 0 when the field is absent.
        user to r.optInt("favorites")
    }

    suspend fun updateNickname(token: String, nickname: String): User = withContext(Dispatchers.IO) {
        val r = JSONObject(put("/auth/profile", JSONObject().put("nickname", nickname), token))
        // Unlike the optional getters elsewhere, getJSONObject throws a JSONException if user is
        // missing, and that exception is not an ApiException.
        parseUser(r.getJSONObject("user"))
    }

    /** 凭 token 换取登录票据，返回服务端给出的登录 URL */
    suspend fun ssoTicket(token: String, target: String = "/member.php"): String =
        withContext(Dispatchers.IO) {
            val r = JSONObject(post("/sso/ticket", JSONObject().put("target", target), token))
            // An absent url field yields an empty string, not an exception.
            r.optString("url")
        }

    suspend fun logout(token: String): Unit = withContext(Dispatchers.IO) {
        // Every failure is swallowed, so logout never throws and callers can clear local state
        // whether or not the server call succeeded.
        try { post("/auth/logout", JSONObject(), token) } catch (_: Exception) {}
    }

    // ---------- 收藏 ----------

    suspend fun favorites(token: String): List<House> = withContext(Dispatchers.IO) {
        val r = JSONObject(get("/favorites", token))
        val arr = r.optJSONArray("items")
        val out = ArrayList<House>()
        if (arr != null) for (i in 0 until arr.length()) {
            // Each entry holds the house as a nested snapshot object; entries without one, or with
            // an empty one, are skipped.
            val snap = arr.optJSONObject(i)?.optJSONObject("snapshot") ?: continue
            if (snap.length() > 0) out.add(parseHouse(snap))
        }
        out
    }

    suspend fun addFavorite(token: String, h: House): Unit = withContext(Dispatchers.IO) {
        post("/favorites", JSONObject().apply {
            put("house_id", h.id); put("kind", h.kind); put("title", h.title)
            // The snapshot is sent as a serialised JSON string rather than a nested object;
            // houseToJson decides its fields.
            put("snapshot", houseToJson(h).toString())
        }, token)
    }

    suspend fun removeFavorite(token: String, id: Int, kind: String): Unit = withContext(Dispatchers.IO) {
        // The favorite is identified by id together with kind, the same pair sent when it was
        // added.
        delete("/favorites/$id?kind=${enc(kind)}", token)
    }

    suspend fun mergeFavorites(token: String, items: List<House>): Unit = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        // Only the first 60 houses are sent and any beyond that are dropped silently; each entry
        // has the same shape as the addFavorite body.
        for (h in items.take(60)) arr.put(JSONObject().apply {
            put("house_id", h.id); put("kind", h.kind); put("title", h.title)
            put("snapshot", houseToJson(h).toString())
        })
        post("/favorites/merge", JSONObject().put("items", arr), token)
    }
}
