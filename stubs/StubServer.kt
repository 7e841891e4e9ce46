// Stand-in for the app's three servers (house API, event tracker, support-chat socket), used by the tests
// and the start; it is not the real servers.
// 替身服务器：房源与资讯来自 stubs/data.json；用户、收藏、线索、埋点、聊天记录只存在内存里。
package stubs

import java.io.File
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubServer private constructor(dataFile: File) {
    private class H(val json: JSONObject, val created: LocalDateTime) {
        val id get() = json.optInt("id")
        val kind get() = json.optString("kind")
        val type get() = json.optString("type")
        val district get() = json.optString("district")
        val price get() = json.optDouble("price")
        val area get() = json.optDouble("area")
    }

    class User(val id: Int, val phone: String, var nickname: String, val createdAt: String) {
        fun json(): JSONObject = JSONObject().put("id", id).put("phone", phone.take(3) + "****" + phone.takeLast(4))
            .put("phone_raw", phone).put("nickname", nickname).put("avatar", "").put("created_at", createdAt)
    }

    private class Msg(val id: Int, val userId: Int, val sender: String, val content: String, val createdAt: String) {
        var recalled = false
        fun json(): JSONObject = JSONObject().put("id", id).put("sender", sender)
            .put("content", if (recalled) "消息已撤回" else content).put("created_at", createdAt)
    }

    private val server = MockWebServer()
    private val lock = Any()
    private val houses = ArrayList<H>()      // 顶层房源（列表、统计、推荐用）
    private val all = ArrayList<H>()         // 顶层房源 + 楼盘户型（详情用）
    private val news: JSONArray
    private val codes = HashMap<String, String>()           // phone → 验证码
    private val usersByPhone = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val favorites = HashMap<Int, MutableList<JSONObject>>()   // userId → 收藏（新的在前）
    private val messages = ArrayList<Msg>()
    private val sockets = HashMap<Int, MutableSet<WebSocket>>()        // userId → 打开的客服连接

    private val leadList = CopyOnWriteArrayList<JSONObject>()
    private val eventList = CopyOnWriteArrayList<JSONObject>()

    /** 收到的线索（POST /api/leads 的请求体）。 */
    val leads: List<JSONObject> get() = leadList
    /** 收到的埋点事件，每条附 device、ver 和 token（有则附）。 */
    val events: List<JSONObject> get() = eventList

    /** 测试用：这些路径（如 "/api/favorites/merge"）一律答 503，用来走 App 的失败分支。 */
    val failing: MutableSet<String> = Collections.synchronizedSet(HashSet())

    val port get() = server.port
    private val origin get() = "http://127.0.0.1:$port"

    init {
        val data = JSONObject(dataFile.readText())
        val now = LocalDateTime.now()
        fun load(o: JSONObject): H {
            val created = now.minusDays(o.optLong("days_ago")).minusMinutes(o.optLong("id"))
            o.remove("days_ago")
            o.put("created_at", created.format(STAMP))
            if (o.optString("kind") != "project") o.optJSONObject("detail")?.put("挂牌时间", created.toLocalDate().toString())
            return H(o, created)
        }
        val arr = data.getJSONArray("houses")
        for (i in 0 until arr.length()) {
            val h = load(arr.getJSONObject(i))
            houses += h; all += h
            val units = h.json.optJSONArray("units") ?: continue
            for (j in 0 until units.length()) all += load(units.getJSONObject(j))
        }
        news = data.optJSONArray("news") ?: JSONArray()
    }

    // ---------- 测试可读的状态 ----------

    fun codeFor(phone: String): String? = synchronized(lock) { codes[phone] }
    fun user(phone: String): User? = synchronized(lock) { usersByPhone[phone] }
    fun favoritesOf(userId: Int): List<JSONObject> = synchronized(lock) { favorites[userId].orEmpty().toList() }
    fun messagesOf(userId: Int): List<JSONObject> =
        synchronized(lock) { messages.filter { it.userId == userId }.map { it.json().put("recalled", it.recalled) } }

    // ---------- 客服侧 ----------

    /** 以客服身份给用户发一条消息，推到该用户打开的连接上，返回消息 id。 */
    fun agentSay(userId: Int, content: String): Int = synchronized(lock) {
        val m = Msg(messages.size + 1, userId, "agent", content, LocalDateTime.now().format(STAMP))
        messages += m
        push(userId, m.json().put("type", "msg"))
        m.id
    }

    /** 撤回一条消息并通知其所属用户；找不到返回 false。 */
    fun recall(msgId: Int): Boolean = synchronized(lock) {
        val m = messages.find { it.id == msgId } ?: return false
        m.recalled = true
        push(m.userId, JSONObject().put("type", "recalled").put("id", m.id))
        true
    }

    /** 直接断开所有用户连接（不走关闭握手），App 会看到掉线。返回断开的数量。 */
    fun dropSockets(): Int {
        val open = synchronized(lock) { sockets.values.flatten().also { sockets.clear() } }
        open.forEach(::hardClose)
        return open.size
    }

    // 服务端的 WebSocket.cancel() 要用到 Call（服务端没有，会抛 NPE），关闭握手又要等 App 回应；
    // 所以直接关掉底层连接的输入流，两端都会走 onFailure。
    private fun hardClose(ws: WebSocket) {
        try {
            val f = ws.javaClass.getDeclaredField("streams").apply { isAccessible = true }
            (f.get(ws) as RealWebSocket.Streams).source.close()
        } catch (e: Exception) {
            ws.close(1001, "drop")
        }
    }

    private fun push(userId: Int, frame: JSONObject) {
        sockets[userId]?.forEach { it.send(frame.toString()) }
    }

    fun shutdown() {
        dropSockets()
        server.shutdown()
    }

    // ---------- 路由 ----------

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return err(400, "请求地址无效")
        val path = url.encodedPath
        val seg = url.pathSegments
        val m = req.method ?: "GET"
        fun q(name: String) = url.queryParameter(name).orEmpty()
        if (path in failing) return err(503, "服务暂不可用")
        return try {
            synchronized(lock) {
                when {
                    path == "/ws/user" -> chat(q("token"))
                    path == "/api/track" && m == "POST" -> track(req)
                    path == "/agent/say" && m == "POST" -> body(req).let {
                        ok(JSONObject().put("ok", true).put("id", agentSay(it.getInt("user_id"), it.getString("content"))))
                    }
                    path == "/agent/recall" && m == "POST" ->
                        if (recall(body(req).getInt("id"))) ok(JSONObject().put("ok", true)) else err(404, "消息不存在")
                    path == "/agent/drop" && m == "POST" -> ok(JSONObject().put("ok", true).put("dropped", dropSockets()))
                    path == "/api/houses" -> list(::q)
                    seg.size == 3 && path.startsWith("/api/houses/") -> detail(seg[2].toIntOrNull(), url.queryParameter("kind"))
                    path == "/api/featured" -> featured(q("type").ifEmpty { "sale" }, q("limit").toIntOrNull() ?: 6)
                    path == "/api/stats" -> stats()
                    path == "/api/districts" -> ok(JSONArray(districtStats()))
                    path == "/api/news" -> ok(JSONObject().put("items", JSONArray(
                        (0 until minOf(q("limit").toIntOrNull() ?: 5, news.length())).map { news.get(it) })))
                    path == "/api/leads" && m == "POST" -> lead(body(req))
                    path == "/api/auth/send-code" && m == "POST" -> sendCode(body(req).optString("phone").trim())
                    path == "/api/auth/login" && m == "POST" -> login(body(req))
                    path.startsWith("/api/") -> authed(req, m, path, seg)
                    else -> err(404, "Not Found")
                }
            }
        } catch (e: org.json.JSONException) {
            err(400, "请求格式错误")
        } catch (e: Exception) {
            err(500, "服务器错误：${e.message}")
        }
    }

    // ---------- 房源 ----------

    private fun list(q: (String) -> String): MockResponse {
        val type = q("type"); val district = q("district"); val kw = q("q").trim(); val rooms = q("rooms")
        val pMin = q("price_min").toDoubleOrNull(); val pMax = q("price_max").toDoubleOrNull()
        val aMin = q("area_min").toDoubleOrNull(); val aMax = q("area_max").toDoubleOrNull()
        var found = houses.filter { h ->
            val o = h.json
            (type.isEmpty() || h.type == type) && (district.isEmpty() || h.district == district) &&
                (kw.isEmpty() || (listOf("title", "community", "district").map { o.optString(it) } + tags(o)).any { it.contains(kw) }) &&
                roomsMatch(o.optString("rooms"), rooms) &&
                (pMin == null || h.price >= pMin) && (pMax == null || h.price <= pMax) &&
                (aMin == null || h.area >= aMin) && (aMax == null || h.area <= aMax)
        }
        found = when (q("sort")) {
            "price_asc" -> found.sortedWith(compareBy<H> { it.price }.thenBy { it.id })
            "price_desc" -> found.sortedWith(compareByDescending<H> { it.price }.thenBy { it.id })
            "area_desc" -> found.sortedWith(compareByDescending<H> { it.area }.thenBy { it.id })
            "newest" -> found.sortedWith(compareByDescending<H> { it.created }.thenBy { it.id })
            else -> found.sortedBy { it.id }
        }
        val page = (q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (q("size").toIntOrNull() ?: 10).coerceIn(1, 50)
        val items = found.drop((page - 1) * size).take(size).map { brief(it) }
        return ok(JSONObject().put("items", JSONArray(items)).put("total", found.size).put("page", page).put("size", size))
    }

    private fun tags(o: JSONObject): List<String> =
        o.optJSONArray("tags")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

    /** rooms "1".."3" 要求恰好 N室，"4" 表示 4 室及以上。 */
    private fun roomsMatch(value: String, want: String): Boolean {
        if (want.isEmpty()) return true
        val n = Regex("^(\\d+)室").find(value)?.groupValues?.get(1)?.toInt() ?: return false
        val w = want.toIntOrNull() ?: return false
        return if (w >= 4) n >= 4 else n == w
    }

    private fun detail(id: Int?, kind: String?): MockResponse {
        val h = all.find { it.id == id && (kind.isNullOrEmpty() || it.kind == kind) } ?: return err(404, "房源不存在")
        val similar = houses.filter { it.type == h.type && !(it.id == h.id && it.kind == h.kind) }
            .sortedWith(compareBy<H> { it.district != h.district }.thenBy { it.id }).take(4)
        return ok(JSONObject(h.json.toString()).put("similar", JSONArray(similar.map { brief(it) })))
    }

    private fun featured(type: String, limit: Int): MockResponse {
        val items = houses.filter { it.type == type }
            .sortedWith(compareBy<H> { it.json.optString("badge").isEmpty() }.thenByDescending { it.created })
            .take(limit.coerceAtLeast(0)).map { brief(it) }
        return ok(JSONObject().put("items", JSONArray(items)))
    }

    /** 列表用的房源：不带参数表和户型。 */
    private fun brief(h: H) = JSONObject(h.json.toString()).apply { remove("detail"); remove("units") }

    private fun stats(): MockResponse {
        val byType = houses.groupingBy { it.type }.eachCount()
        val since = LocalDateTime.now().minusDays(30)
        return ok(JSONObject()
            .put("avg_price", avg(houses.filter { it.type == "sale" }.map { it.price }))
            .put("sale", byType["sale"] ?: 0).put("rent", byType["rent"] ?: 0).put("new", byType["new"] ?: 0)
            .put("shop", byType["shop"] ?: 0).put("office", byType["office"] ?: 0)
            .put("recent30", houses.count { it.created.isAfter(since) })
            .put("districts", JSONArray(districtStats())))
    }

    private fun districtStats(): List<JSONObject> = houses.groupBy { it.district }.map { (name, hs) ->
        val sale = hs.filter { it.type == "sale" }
        JSONObject().put("name", name).put("count", hs.size).put("sale", sale.size)
            .put("rent", hs.count { it.type == "rent" }).put("new", hs.count { it.type == "new" })
            .put("avg_price", avg(sale.map { it.price }))
            .put("avg_unit", avg(sale.map { it.json.optDouble("unit_price") }))
    }

    private fun avg(xs: List<Double>): Int = if (xs.isEmpty()) 0 else Math.round(xs.average()).toInt()

    // ---------- 线索与登录 ----------

    private fun lead(o: JSONObject): MockResponse {
        if (o.optString("name").isBlank() || o.optString("phone").isBlank()) return err(400, "请填写称呼和手机号")
        leadList += o
        return ok(JSONObject().put("ok", true))
    }

    private fun sendCode(phone: String): MockResponse {
        if (!PHONE.matches(phone)) return err(400, "请输入正确的手机号")
        val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        codes[phone] = code
        return ok(JSONObject().put("ok", true).put("msg", "验证码已发送").put("dev_code", code))
    }

    private fun login(o: JSONObject): MockResponse {
        val phone = o.optString("phone").trim()
        val code = o.optString("code").trim()
        if (code.isEmpty() || codes[phone] != code) return err(400, "验证码错误")
        codes.remove(phone)   // 验证码用过即失效
        val user = usersByPhone.getOrPut(phone) {
            User(usersByPhone.size + 1, phone, "用户" + phone.takeLast(4), LocalDateTime.now().format(STAMP))
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return ok(JSONObject().put("token", token).put("user", user.json()))
    }

    // ---------- 需要登录的接口 ----------

    private fun authed(req: RecordedRequest, m: String, path: String, seg: List<String>): MockResponse {
        val token = bearer(req)
        val user = tokens[token] ?: return err(401, "登录已失效，请重新登录")
        val favs = favorites.getOrPut(user.id) { ArrayList() }
        return when {
            path == "/api/auth/me" -> ok(JSONObject().put("user", user.json()).put("favorites", favs.size))
            path == "/api/auth/profile" && m == "PUT" -> {
                val nick = body(req).optString("nickname").trim()
                if (nick.isEmpty()) return err(400, "昵称不能为空")
                user.nickname = nick
                ok(JSONObject().put("user", user.json()))
            }
            path == "/api/auth/logout" && m == "POST" -> { tokens.remove(token); ok(JSONObject().put("ok", true)) }
            path == "/api/sso/ticket" && m == "POST" -> {
                val target = body(req).optString("target").ifEmpty { "/member.php" }.let { if (it.startsWith("/")) it else "/$it" }
                ok(JSONObject().put("url", "$origin$target?ticket=" + UUID.randomUUID().toString().replace("-", "")))
            }
            path == "/api/favorites" && m == "GET" -> ok(JSONObject().put("items", JSONArray(favs)))
            path == "/api/favorites" && m == "POST" -> { addFavorite(favs, body(req)); ok(JSONObject().put("ok", true)) }
            path == "/api/favorites/merge" && m == "POST" -> {
                val items = body(req).optJSONArray("items") ?: JSONArray()
                val added = (0 until items.length()).count { i -> items.optJSONObject(i)?.let { addFavorite(favs, it) } == true }
                ok(JSONObject().put("ok", true).put("added", added))
            }
            seg.size == 3 && seg[1] == "favorites" && m == "DELETE" -> {
                val id = seg[2].toIntOrNull()
                val kind = req.requestUrl?.queryParameter("kind") ?: "house"
                favs.removeAll { it.optInt("house_id") == id && it.optString("kind") == kind }
                ok(JSONObject().put("ok", true))
            }
            else -> err(404, "Not Found")
        }
    }

    /** 加一条收藏（同 id + kind 不重复）；snapshot 以 JSON 字符串传来，存成对象。 */
    private fun addFavorite(favs: MutableList<JSONObject>, o: JSONObject): Boolean {
        val id = o.getInt("house_id")
        val kind = o.optString("kind", "house")
        if (favs.any { it.optInt("house_id") == id && it.optString("kind") == kind }) return false
        val snap = o.optJSONObject("snapshot") ?: o.optString("snapshot").let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        favs.add(0, JSONObject().put("house_id", id).put("kind", kind).put("title", o.optString("title")).put("snapshot", snap))
        return true
    }

    // ---------- 埋点 ----------

    private fun track(req: RecordedRequest): MockResponse {
        val o = body(req)
        val token = bearer(req)
        val arr = o.optJSONArray("events") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            e.put("device", o.optString("device")).put("ver", o.optString("ver"))
            if (token.isNotEmpty()) e.put("token", token)
            eventList += e
            println("[track] " + e)
        }
        return ok(JSONObject().put("ok", true))
    }

    // ---------- 客服 WebSocket ----------

    private fun chat(token: String): MockResponse {
        val user = tokens[token] ?: return err(401, "登录已失效，请重新登录")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    sockets.getOrPut(user.id) { LinkedHashSet() }.add(webSocket)
                    val history = messages.filter { it.userId == user.id }.map { it.json() }
                    webSocket.send(JSONObject().put("type", "ready").put("history", JSONArray(history)).toString())
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = try { JSONObject(text) } catch (e: Exception) { return }
                if (o.optString("type") != "msg") return
                val content = o.optString("content").trim()
                val problem = when {
                    content.isEmpty() -> "消息不能为空"
                    content.length > 500 -> "消息不能超过500字"
                    else -> null
                }
                if (problem != null) {
                    webSocket.send(JSONObject().put("type", "error").put("msg", problem).toString())
                    return
                }
                // 只存不回显：App 自己在本地显示已发送的消息
                synchronized(lock) { messages.add(Msg(messages.size + 1, user.id, "user", content, LocalDateTime.now().format(STAMP))) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                forget(user.id, webSocket)
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(user.id, webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(user.id, webSocket)
        })
    }

    private fun forget(userId: Int, ws: WebSocket) {
        synchronized(lock) { sockets[userId]?.remove(ws) }
    }

    // ---------- 工具 ----------

    private fun body(req: RecordedRequest): JSONObject =
        req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    /** The token the app sends as "Authorization: Bearer …"; empty without one. */
    private fun bearer(req: RecordedRequest) = req.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun ok(body: Any) = json(200, body.toString())
    private fun err(code: Int, detail: String) = json(code, JSONObject().put("detail", detail).toString())
    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)
        .setHeader("Content-Type", "application/json; charset=utf-8")

    companion object {
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val PHONE = Regex("^1[3-9]\\d{9}$")

        /** 在 127.0.0.1 的空闲端口上启动，并把 App 的三个地址设置指向它。 */
        fun start(dataFile: File = File("stubs/data.json")): StubServer {
            val s = StubServer(dataFile)
            s.server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = s.handle(request)
            }
            s.server.start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty("fang8754.api", "${s.origin}/api")
            System.setProperty("fang8754.track", "${s.origin}/api/track")
            System.setProperty("fang8754.chat", "ws://127.0.0.1:${s.port}/ws/user")
            return s
        }
    }
}
