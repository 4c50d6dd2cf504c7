/*
 * Keeps one token-authenticated WebSocket to the relay. It sends join, heartbeat and frame
 * messages as JSON with an "op" field, and passes incoming frame payloads to onFrame. start() runs
 * connect(), which fetches a token and opens the socket. The listener reports open, close and
 * failure, and any close except the auth code goes through scheduleReconnect() with a growing
 * delay. Scheduled steps check stopped, so stop() ends the cycle.
 */
package com.wellaro.touch.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** OkHttp WebSocket client for the relay, with exponential-backoff reconnect. */
class RelayClient(
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
    private val tokenProvider: suspend () -> String?,
    private val wsUrl: String = Net.WS_URL,
) {
    /**
     * Invoked on the main dispatcher; a reconnect can emit Connecting twice, once from
     * scheduleReconnect and again from connect.
     */
    var onState: ((RelayState) -> Unit)? = null
    var onFrame: ((sessionId: String, payload: JSONObject) -> Unit)? = null
    var onAuthExpired: (() -> Unit)? = null

    private var ws: WebSocket? = null
    /**
     * Starts true so the first start() passes its guard; a missing token or an auth close sets it
     * back.
     */
    @Volatile private var stopped = true
    /**
     * Drives the backoff delay; reset by start() and by each successful open.
     */
    private var attempt = 0
    private var job: Job? = null

    fun start() {
        if (!stopped) return
        stopped = false
        attempt = 0
        connect()
    }

    fun stop() {
        stopped = true
        job?.cancel()
        ws?.close(1000, "bye")
        ws = null
        emit(RelayState.Disconnected)
    }

    fun join(sessionId: String) = send(JSONObject().put("op", "join").put("sessionId", sessionId))
    fun heartbeat(sessionId: String) = send(JSONObject().put("op", "heartbeat").put("sessionId", sessionId))

    fun sendFrame(sessionId: String, payload: JSONObject) = send(
        JSONObject().put("op", "frame").put("sessionId", sessionId).put("payload", payload),
    )

    private fun connect() {
        // Cancels any pending backoff delay so only one connection attempt is in flight.
        job?.cancel()
        job = scope.launch {
            if (stopped) return@launch
            emit(RelayState.Connecting)
            val token = tokenProvider()
            if (token.isNullOrEmpty()) {
                // Not signed in: stay Disconnected instead of connecting without a token, and
                // stopped, so a start() after sign-in connects.
                stopped = true
                emit(RelayState.Disconnected)
                return@launch
            }
            val req = Request.Builder().url(wsUrl).header("Authorization", "Bearer $token").build()
            ws = http.newWebSocket(req, listener)
        }
    }

    private fun scheduleReconnect() {
        if (stopped) return
        emit(RelayState.Connecting)
        job?.cancel()
        job = scope.launch {
            attempt++
            val delay = (1 shl attempt.coerceAtMost(5)).coerceAtMost(30) * 1000L
            delay(delay)
            if (!stopped) connect()
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Resetting here makes the next drop start backoff again at 2 s.
            scope.launch(Dispatchers.Main) { attempt = 0 }
            emit(RelayState.Connected)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Non-JSON text, non-frame ops and frames without a payload object are ignored.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (msg.optString("op") == "frame") {
                val sid = msg.optString("sessionId")
                val payload = msg.optJSONObject("payload") ?: return
                scope.launch(Dispatchers.Main) { onFrame?.invoke(sid, payload) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            onClosedFromSocket(code)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures carry no close code, so they always take the reconnect path.
            onClosedFromSocket(null)
        }
    }

    private fun onClosedFromSocket(code: Int?) {
        scope.launch(Dispatchers.Main) {
            if (stopped) return@launch
            // The auth close code ends reconnecting and hands over to onAuthExpired; start() must
            // be called again afterwards.
            if (code == CLOSE_AUTH) {
                stopped = true
                job?.cancel()
                ws = null
                emit(RelayState.Disconnected)
                onAuthExpired?.invoke()
            } else {
                scheduleReconnect()
            }
        }
    }

    private fun emit(s: RelayState) {
        scope.launch(Dispatchers.Main) { onState?.invoke(s) }
    }

    /**
     * Drops the message when no socket is set, such as before connect finishes or after stop().
     */
    private fun send(o: JSONObject) { ws?.send(o.toString()) }

    companion object { private const val CLOSE_AUTH = 1008 }
}
