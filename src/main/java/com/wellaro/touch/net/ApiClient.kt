/*
 * Wraps the backend's REST endpoints for auth, invites, connections, sessions, push and chat, and
 * turns each OkHttp response into an ApiResult. Public methods build a JSON body and pass it to
 * one of three cores: post for unauthenticated calls, authedObj for object responses and authedArr
 * for array responses. Each core switches to Dispatchers.IO before running the blocking call.
 * Authenticated calls read the bearer token from TokenStore on every request, and login is the
 * only method here that writes it. Failures become Err with the server's error text, a message
 * chosen by HTTP code, or a connection error carrying the exception message.
 */
package com.wellaro.touch.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backend REST istemcisi: auth, bağlantılar, oturumlar, push ve sohbet.
 * Hatalar ApiResult.Err olarak Türkçe mesajla döner.
 */
class ApiClient(
    private val http: OkHttpClient = Net.http,
    private val tokens: TokenStore,
    private val base: String = Net.API_BASE,
) {
    companion object {
        /**
         * Shared content type for every JSON request body built in this class.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * The empty lambda discards the response body, so any 2xx status counts as success.
     */
    suspend fun register(email: String, password: String, displayName: String): ApiResult<Unit> =
        post("/auth/register", JSONObject()
            .put("email", email).put("password", password).put("displayName", displayName)) { }

    suspend fun login(email: String, password: String): ApiResult<Unit> {
        val r = post("/auth/login", JSONObject().put("email", email).put("password", password)) {
            // A missing or empty token makes error() throw inside exec's try block, so the result
            // is Err("Bağlantı hatası: token yok") rather than Ok with an empty token.
            it?.optString("token").orEmpty().ifEmpty { error("token yok") }
        }
        return when (r) {
            is ApiResult.Err -> r
            is ApiResult.Ok -> {
                // The token is stored only on success, so a failed login leaves any previous token
                // in place.
                tokens.set(r.value)
                ApiResult.Ok(Unit)
            }
        }
    }

    suspend fun createInvite(role: String): ApiResult<InviteResult> =
        authedObj("POST", "/invites", JSONObject().put("kind", "friend").put("role", role)) {
            // Missing fields fall back to an empty string or 0L, and a body that is not JSON gives
            // all three defaults.
            InviteResult(
                code = it?.optString("code").orEmpty(),
                link = it?.optString("link").orEmpty(),
                expiresAt = it?.optLong("expiresAt") ?: 0L,
            )
        }

    /**
     * The code is normalised before sending, so " ab12 " goes out as "AB12".
     */
    suspend fun consumeInvite(code: String): ApiResult<Unit> =
        authedObj("POST", "/invites/consume", JSONObject().put("code", code.trim().uppercase())) { }

    suspend fun listConnections(): ApiResult<List<Connection>> =
        authedArr("GET", "/connections", null) { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A non-object element makes getJSONObject throw inside authedArr's try block, so
                // the whole list becomes a connection-error Err.
                Connection(o.optString("id"), o.optString("other_id"),
                    o.optString("other_name"), o.optString("role"), o.optString("status"))
            }
        }

    suspend fun listSessions(): ApiResult<List<SessionInfo>> =
        authedArr("GET", "/sessions", null) { arr ->
            (0 until arr.length()).map { i -> parseSession(arr.getJSONObject(i)) }
        }

    /** Canlı oturum isteği gönder; oluşan oturumun id'sini döner. */
    suspend fun createSession(
        receiverId: String, deviceProfileId: String, maxIntensity: String?, expiresInSec: Int = 1800,
    ): ApiResult<String> = authedObj(
        "POST", "/sessions",
        JSONObject().put("receiverId", receiverId)
            .put("deviceProfileId", deviceProfileId)
            .also { o -> maxIntensity?.let { o.put("maxIntensity", it) } }
            .put("expiresInSec", expiresInSec),
    ) { it?.optString("id").orEmpty() }

    /**
     * The id is placed directly into the path, so it must already be a single path segment.
     */
    suspend fun acceptSession(id: String): ApiResult<Unit> =
        authedObj("POST", "/sessions/$id/accept", JSONObject()) { }

    suspend fun revokeSession(id: String): ApiResult<Unit> =
        authedObj("POST", "/sessions/$id/revoke", JSONObject()) { }

    /** Push token'ını sunucuya kaydet. */
    suspend fun registerPush(token: String): ApiResult<Unit> =
        authedObj("POST", "/push/register",
            JSONObject().put("token", token).put("platform", "android")) { }

    /** Push token kaydını sunucudan sil. */
    suspend fun unregisterPush(token: String): ApiResult<Unit> =
        authedObj("POST", "/push/unregister", JSONObject().put("token", token)) { }

    suspend fun listMessages(connectionId: String): ApiResult<List<ChatMessage>> =
        authedArr("GET", "/messages?connectionId=$connectionId", null) { arr ->
            (0 until arr.length()).map { i -> parseMessage(arr.getJSONObject(i)) }
        }

    suspend fun sendMessage(connectionId: String, body: String): ApiResult<ChatMessage> =
        authedObj("POST", "/messages",
            JSONObject().put("connectionId", connectionId).put("body", body)) {
            // A missing or non-JSON body yields a message with empty strings, mine false and a
            // null mediaType.
            parseMessage(it ?: JSONObject())
        }

    /**
     * Fotoğraf/video gönder: Bearer'lı multipart POST /media
     * (connectionId + file); yanıt olarak oluşan mesaj satırı döner.
     */
    suspend fun uploadMedia(
        connectionId: String,
        cr: android.content.ContentResolver,
        uri: android.net.Uri,
        mime: String?,
        size: Long?,
    ): ApiResult<ChatMessage> {
        // This builds its request by hand because the body is multipart, but it mirrors exec's
        // success and error handling.
        return withContext(Dispatchers.IO) {
            // Without a token, the method returns before any network work happens.
            val token = tokens.get() ?: return@withContext ApiResult.Err("Oturum bulunamadı")
            val body = okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("connectionId", connectionId)
                .addFormDataPart("file", "upload", UriRequestBody(cr, uri, mime, size))
                .build()
            val req = Request.Builder().url("$base/media")
                .header("Authorization", "Bearer $token").post(body).build()
            try {
                // The use block closes the response even when JSON parsing fails.
                http.newCall(req).execute().use { res ->
                    val text = res.body?.string()
                    val obj = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                    if (res.isSuccessful) ApiResult.Ok(parseMessage(obj ?: JSONObject()))
                    else ApiResult.Err(errorMessage(res.code, obj))
                }
            } catch (e: Exception) {
                // Any transport exception, including one from reading the content URI, ends up
                // here.
                ApiResult.Err("Bağlantı hatası: ${e.message ?: "bilinmiyor"}")
            }
        }
    }

    /**
     * The opt calls return an empty string or false for absent keys, and an empty media_type
     * becomes null so that text-only messages carry no media type.
     */
    private fun parseMessage(o: JSONObject) = ChatMessage(
        id = o.optString("id"),
        senderId = o.optString("sender_id"),
        body = o.optString("body"),
        createdAt = o.optString("created_at"),
        mine = o.optBoolean("mine"),
        mediaType = o.optString("media_type").takeIf { it.isNotEmpty() },
    )

    /**
     * Missing keys become empty strings, and a missing i_am_controller flag becomes false.
     */
    private fun parseSession(o: JSONObject) = SessionInfo(
        id = o.optString("id"), controllerId = o.optString("controller_id"),
        receiverId = o.optString("receiver_id"),
        deviceProfileId = o.optString("device_profile_id"),
        status = o.optString("status"),
        iAmController = o.optBoolean("i_am_controller"),
        controllerName = o.optString("controller_name"),
        receiverName = o.optString("receiver_name"),
        expiresAt = o.optString("expires_at"),
    )

    /* --- çekirdek --- */

    private suspend fun <T> post(path: String, json: JSONObject, onOk: (JSONObject?) -> T): ApiResult<T> {
        // The request is built on the caller's thread, and only execution moves to the IO
        // dispatcher.
        val req = Request.Builder().url("$base$path")
            .post(json.toString().toRequestBody(JSON)).build()
        return withContext(Dispatchers.IO) { exec(req, onOk) }
    }

    private suspend fun <T> authedObj(method: String, path: String, json: JSONObject, onOk: (JSONObject?) -> T): ApiResult<T> {
        return withContext(Dispatchers.IO) {
            // The token is read on the IO thread, and a missing token returns Err without making
            // any request.
            val token = tokens.get() ?: return@withContext ApiResult.Err("Oturum bulunamadı")
            val b = Request.Builder().url("$base$path").header("Authorization", "Bearer $token")
            // Only the exact string "POST" sends the JSON body; any other method becomes a GET and
            // the body is ignored.
            if (method == "POST") b.post(json.toString().toRequestBody(JSON)) else b.get()
            exec(b.build(), onOk)
        }
    }

    private suspend fun <T> authedArr(method: String, path: String, json: JSONObject?, onOk: (JSONArray) -> T): ApiResult<T> {
        return withContext(Dispatchers.IO) {
            val token = tokens.get() ?: return@withContext ApiResult.Err("Oturum bulunamadı")
            val b = Request.Builder().url("$base$path").header("Authorization", "Bearer $token")
            // A null body is sent as "{}" for POST.
            if (method == "POST") b.post((json?.toString() ?: "{}").toRequestBody(JSON)) else b.get()
            try {
                http.newCall(b.build()).execute().use { res ->
                    val text = res.body?.string()
                    if (res.isSuccessful) {
                        // A 2xx body that is not a JSON array becomes an empty array, so a
                        // response of "{}" yields Ok with an empty list instead of an error.
                        val arr = runCatching { JSONArray(text) }.getOrDefault(JSONArray())
                        ApiResult.Ok(onOk(arr))
                    } else {
                        // Error bodies are parsed as objects so that errorMessage can read their
                        // error field.
                        val obj = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                        ApiResult.Err(errorMessage(res.code, obj))
                    }
                }
            } catch (e: Exception) { ApiResult.Err("Bağlantı hatası: ${e.message ?: "bilinmiyor"}") }
        }
    }

    /**
     * The call runs blocking execute(), so callers wrap this in Dispatchers.IO, and because the
     * function is inline, onOk runs inside the try block.
     */
    private inline fun <T> exec(req: Request, onOk: (JSONObject?) -> T): ApiResult<T> {
        return try {
            http.newCall(req).execute().use { res ->
                val text = res.body?.string()
                val obj = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                // Any 2xx status counts as success, and a non-JSON success body reaches onOk as
                // null.
                if (res.isSuccessful) ApiResult.Ok(onOk(obj))
                else ApiResult.Err(errorMessage(res.code, obj))
            }
        } catch (e: Exception) {
            ApiResult.Err("Bağlantı hatası: ${e.message ?: "bilinmiyor"}")
        }
    }

    /** Sunucunun error alanı, yoksa HTTP koduna göre Türkçe mesaj. */
    private fun errorMessage(code: Int, obj: JSONObject?): String {
        // A non-empty server error string takes priority, so a 401 with {"error":"x"} returns "x".
        obj?.optString("error")?.takeIf { it.isNotEmpty() }?.let { return it }
        // Unlisted codes fall through to a generic message, so a 404 gives "Hata (404).".
        return when (code) {
            409 -> "Bu e-posta zaten kayıtlı."
            401 -> "Oturum geçersiz. Tekrar giriş yap."
            403 -> "E-posta doğrulanmamış."
            400 -> "Geçersiz bilgiler."
            500 -> "Sunucu hatası. Bilgileri kontrol edin."
            else -> "Hata ($code)."
        }
    }
}
