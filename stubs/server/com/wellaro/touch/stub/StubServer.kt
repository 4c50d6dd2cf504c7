// Stand-in for the backend, relay and update server, in memory on 127.0.0.1. It sends no mail: an account counts as verified once registered.
package com.wellaro.touch.stub

import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    private class Acct(val id: String, val email: String, val password: String, val name: String)
    private class Invite(val owner: Acct, val role: String, val expiresAt: Long)
    private class Conn(val id: String, val a: Acct, val b: Acct, val role: String)
    private class Sess(val id: String, val ctl: Acct, val rcv: Acct, val profile: String, val max: String?, val expiresAt: Long, var status: String = "pending")
    private class Msg(val id: String, val conn: String, val sender: String, val body: String, val at: Long, val media: String?)
    private class Media(val conn: Conn, val type: String, val bytes: ByteArray)
    private class Update(val code: Int, val name: String, val notes: String, val apk: ByteArray)

    private val lock = Any()
    private val rnd = SecureRandom()
    private val server = MockWebServer()
    private val accounts = HashMap<String, Acct>()
    private val tokens = HashMap<String, Acct>()
    private val push = HashMap<String, MutableSet<String>>()
    private val invites = HashMap<String, Invite>()
    private val conns = ArrayList<Conn>()
    private val sessions = LinkedHashMap<String, Sess>()
    private val msgs = ArrayList<Msg>()
    private val media = HashMap<String, Media>()
    private val sockets = HashMap<WebSocket, Acct>()
    private val joins = HashMap<String, MutableSet<WebSocket>>()
    private var update: Update? = null
    private var channel = JSONObject().put("steersToStore", false).put("force", false).put("message", "").put("storeUrl", "")

    val apiBase: String get() = "http://127.0.0.1:${server.port}"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/ws"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(lock) {
                runCatching { route(request) }.getOrElse { err(400, "Geçersiz istek.") }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun publishUpdate(versionCode: Int, versionName: String, notes: String, apk: ByteArray) =
        synchronized(lock) { update = Update(versionCode, versionName, notes, apk) }

    fun setChannel(steersToStore: Boolean, force: Boolean, message: String, storeUrl: String) = synchronized(lock) {
        channel = JSONObject().put("steersToStore", steersToStore).put("force", force)
            .put("message", message).put("storeUrl", storeUrl)
    }

    fun pushTokens(email: String): List<String> = synchronized(lock) { push[norm(email)].orEmpty().toList() }

    /** Drops the account's tokens and closes its relay sockets with 1008. */
    fun expire(email: String) = synchronized(lock) {
        tokens.values.removeAll { it.email == norm(email) }
        sockets.filterValues { it.email == norm(email) }.keys.forEach { it.close(1008, "token expired") }
    }

    /** Closes the relay sockets, waits for their close handshakes, then stops the server. */
    fun shutdown() {
        synchronized(lock) { sockets.keys.forEach { it.close(1001, "shutdown") } }
        val end = System.currentTimeMillis() + 5000
        while (synchronized(lock) { sockets.isNotEmpty() } && System.currentTimeMillis() < end) Thread.sleep(20)
        server.shutdown()
    }

    private fun norm(email: String) = email.trim().lowercase()
    private fun newId() = UUID.randomUUID().toString()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun err(code: Int, msg: String) = json(code, JSONObject().put("error", msg))
    private val ok get() = json(200, JSONObject())

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val seg = url.pathSegments
        val post = r.method == "POST"
        val path = url.encodedPath
        when {
            path == "/app/update" -> {
                val u = update ?: return json(200, JSONObject().put("versionCode", 0))
                return json(200, JSONObject().put("versionCode", u.code).put("versionName", u.name)
                    .put("notes", u.notes).put("url", "$apiBase/app/apk").put("size", u.apk.size))
            }
            path == "/app/apk" -> {
                val u = update ?: return err(404, "Yayınlanmış sürüm yok.")
                return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(u.apk))
            }
            path == "/app/channel" -> return json(200, channel)
            post && path == "/auth/register" -> return register(body(r))
            post && path == "/auth/login" -> {
                val b = body(r)
                val a = accounts[norm(b.optString("email"))]
                if (a == null || a.password != b.optString("password")) return err(401, "E-posta veya şifre hatalı.")
                val t = ByteArray(24).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens[t] = a
                return json(200, JSONObject().put("token", t))
            }
        }
        val me = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        // The relay upgrades even for a bad token and then closes with 1008.
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(relay(me))
        if (me == null) return err(401, "Oturum geçersiz. Tekrar giriş yap.")
        val b = if (post && !path.startsWith("/media")) body(r) else JSONObject()
        return when {
            post && path == "/invites" -> {
                val code = (1..5).map { CODE_CHARS[rnd.nextInt(CODE_CHARS.length)] }.joinToString("")
                val inv = Invite(me, b.optString("role"), System.currentTimeMillis() + 600_000)
                invites[code] = inv
                json(200, JSONObject().put("code", code).put("link", "$apiBase/i/$code").put("expiresAt", inv.expiresAt))
            }
            post && path == "/invites/consume" -> consume(me, b.optString("code").trim().uppercase())
            path == "/connections" -> json(200, JSONArray(conns.filter { me in listOf(it.a, it.b) }.map {
                val other = if (it.a == me) it.b else it.a
                JSONObject().put("id", it.id).put("other_id", other.id).put("other_name", other.name)
                    .put("role", it.role).put("status", "active")
            }))
            post && path == "/sessions" -> {
                val rcv = accounts.values.firstOrNull { it.id == b.optString("receiverId") }
                if (rcv == null || connOf(me, rcv) == null) return err(403, "Bu kişiyle bağlantın yok.")
                val s = Sess(newId(), me, rcv, b.optString("deviceProfileId"), b.optString("maxIntensity").ifEmpty { null },
                    System.currentTimeMillis() + b.optLong("expiresInSec", 1800) * 1000)
                sessions[s.id] = s
                json(200, JSONObject().put("id", s.id))
            }
            path == "/sessions" -> json(200, JSONArray(sessions.values.filter {
                me in listOf(it.ctl, it.rcv) && it.status in listOf("pending", "active") && it.expiresAt > System.currentTimeMillis()
            }.map { sessionJson(it, me) }))
            post && seg.size == 3 && seg[0] == "sessions" -> {
                val s = sessions[seg[1]] ?: return err(404, "Oturum bulunamadı.")
                when (seg[2]) {
                    "accept" -> {
                        if (s.rcv != me) return err(403, "Bu oturumu yalnızca alıcı kabul edebilir.")
                        if (s.status != "pending" || s.expiresAt <= System.currentTimeMillis()) return err(409, "Oturum artık geçerli değil.")
                        s.status = "active"
                    }
                    "revoke" -> {
                        if (me != s.ctl && me != s.rcv) return err(403, "Bu oturum senin değil.")
                        s.status = "revoked"
                    }
                    else -> return err(404, "Bulunamadı.")
                }
                json(200, sessionJson(s, me))
            }
            post && path == "/push/register" -> {
                val t = b.optString("token").ifEmpty { return err(400, "Token eksik.") }
                push.values.forEach { it.remove(t) }
                push.getOrPut(me.email) { LinkedHashSet() }.add(t)
                ok
            }
            post && path == "/push/unregister" -> { push[me.email]?.remove(b.optString("token")); ok }
            path == "/messages" && !post -> {
                val c = conns.firstOrNull { it.id == url.queryParameter("connectionId") && me in listOf(it.a, it.b) }
                    ?: return err(404, "Bağlantı bulunamadı.")
                json(200, JSONArray(msgs.filter { it.conn == c.id }.map { msgJson(it, me) }))
            }
            post && path == "/messages" -> {
                val c = conns.firstOrNull { it.id == b.optString("connectionId") && me in listOf(it.a, it.b) }
                    ?: return err(404, "Bağlantı bulunamadı.")
                val text = b.optString("body").ifBlank { return err(400, "Mesaj boş.") }
                val m = Msg(newId(), c.id, me.id, text, System.currentTimeMillis(), null)
                msgs += m
                json(200, msgJson(m, me))
            }
            post && path == "/media" -> upload(me, r)
            !post && seg.size == 2 && seg[0] == "media" -> {
                val m = media[seg[1]]
                if (m == null || me !in listOf(m.conn.a, m.conn.b)) err(404, "Dosya bulunamadı.")
                else MockResponse().setHeader("Content-Type", m.type).setBody(Buffer().write(m.bytes))
            }
            else -> err(404, "Bulunamadı.")
        }
    }

    private fun body(r: RecordedRequest) = JSONObject(r.body.readUtf8().ifBlank { "{}" })

    private fun register(b: JSONObject): MockResponse {
        val email = norm(b.optString("email"))
        val pw = b.optString("password")
        val name = b.optString("displayName").trim()
        if (email.isEmpty() || pw.isBlank() || name.isEmpty()) return err(400, "Tüm alanları doldurun.")
        if (pw.length < 8 || !pw.any { it.isUpperCase() } || !pw.any { it.isLowerCase() } ||
            !pw.any { it.isDigit() } || pw.all { it.isLetterOrDigit() }
        ) return err(400, "Şifre en az 8 karakter olmalı; büyük/küçük harf, rakam ve özel karakter içermeli.")
        if (email in accounts) return err(409, "Bu e-posta zaten kayıtlı.")
        accounts[email] = Acct(newId(), email, pw, name)
        return ok
    }

    private fun consume(me: Acct, code: String): MockResponse {
        val inv = invites[code] ?: return err(404, "Davet kodu bulunamadı.")
        if (inv.owner == me) return err(400, "Kendi davet kodunu kullanamazsın.")
        if (inv.expiresAt <= System.currentTimeMillis()) return err(410, "Davet kodunun süresi dolmuş.")
        invites.remove(code)
        if (connOf(me, inv.owner) == null) conns += Conn(newId(), inv.owner, me, inv.role)
        return ok
    }

    private fun connOf(x: Acct, y: Acct) = conns.firstOrNull { (it.a == x && it.b == y) || (it.a == y && it.b == x) }

    private fun upload(me: Acct, r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return err(400, "Multipart değil.")
        val reader = MultipartReader(r.body, boundary)
        var connId = ""
        var type = ""
        var bytes: ByteArray? = null
        while (true) {
            val p = reader.nextPart() ?: break
            when (Regex("; name=\"([^\"]*)\"").find(p.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)) {
                "connectionId" -> connId = p.body.readUtf8()
                "file" -> { type = p.headers["Content-Type"].orEmpty(); bytes = p.body.readByteArray() }
                else -> p.body.readByteArray()
            }
        }
        val c = conns.firstOrNull { it.id == connId && me in listOf(it.a, it.b) } ?: return err(404, "Bağlantı bulunamadı.")
        val kind = type.substringBefore('/').takeIf { it == "image" || it == "video" } ?: return err(400, "Yalnızca fotoğraf veya video.")
        val id = newId()
        media[id] = Media(c, type, bytes ?: return err(400, "Dosya eksik."))
        val m = Msg(newId(), c.id, me.id, "$apiBase/media/$id", System.currentTimeMillis(), kind)
        msgs += m
        return json(200, msgJson(m, me))
    }

    private fun sessionJson(s: Sess, me: Acct) = JSONObject().put("id", s.id)
        .put("controller_id", s.ctl.id).put("receiver_id", s.rcv.id).put("device_profile_id", s.profile)
        .put("max_intensity", s.max ?: JSONObject.NULL).put("status", s.status).put("i_am_controller", s.ctl == me)
        .put("controller_name", s.ctl.name).put("receiver_name", s.rcv.name).put("expires_at", iso(s.expiresAt))

    private fun msgJson(m: Msg, me: Acct) = JSONObject().put("id", m.id).put("connection_id", m.conn)
        .put("sender_id", m.sender).put("body", m.body).put("created_at", iso(m.at)).put("mine", m.sender == me.id)
        .apply { m.media?.let { put("media_type", it) } }

    private fun relay(me: Acct?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // Also refuses a token that expired between the upgrade and now.
                if (me != null && me in tokens.values) sockets[webSocket] = me
                else webSocket.close(1008, "unauthorized")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { onText(webSocket, text) }
        }

        private fun onText(webSocket: WebSocket, text: String) {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return
            val sid = o.optString("sessionId")
            val s = sessions[sid]?.takeIf { me == it.ctl || me == it.rcv } ?: return
            when (o.optString("op")) {
                "join" -> joins.getOrPut(sid) { HashSet() }.add(webSocket)
                "frame" -> if (joins[sid]?.contains(webSocket) == true) {
                    val out = JSONObject().put("op", "frame").put("sessionId", s.id).put("payload", o.opt("payload")).toString()
                    joins[sid]!!.filter { sockets[it] != null && sockets[it] != me }.forEach { it.send(out) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone(webSocket) }
    }

    private fun gone(ws: WebSocket) {
        synchronized(lock) {
            sockets.remove(ws)
            joins.values.forEach { it.remove(ws) }
        }
    }

    private companion object { const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" }
}
