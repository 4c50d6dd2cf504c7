/*
 * Runs remote sessions end to end against the stub server. The app is signed in as one peer, and
 * the test plays the second peer through its HTTP helpers and its own relay WebSocket. The first
 * test has the app act as controller and checks the frames the relay passes on. The second has the
 * app act as receiver and checks the bytes advertised and the ongoing notification. The last
 * drives RelayClient directly to time its reconnect delays, its stop after a 1008 close and its
 * start once a token exists.
 */
package com.wellaro.touch

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.wellaro.touch.control.SessionFrames
import com.wellaro.touch.net.RelayClient
import com.wellaro.touch.net.RelayState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class RemoteSessionTest : AppHarness() {
    private val n = System.nanoTime()
    private val me = Peer("m$n@t.io", "Mert")
    private val other = Peer("o$n@t.io", "Oya")
    /**
     * Written from OkHttp's WebSocket thread in onMessage while the test thread polls it, hence a
     * thread-safe list.
     */
    private val got = CopyOnWriteArrayList<JSONObject>()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    override fun beforeLaunch() {
        // The link is made before sign-in so it exists when the app starts. The receiver test
        // reads the first entry of the other peer's /connections as this account's id.
        me.join(other)
        signedIn(me)
    }

    /** The other side's relay socket, joined to [sid]; frames it receives land in [got]. */
    private fun relay(sid: String): WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(Stub.server.wsUrl).header("Authorization", "Bearer ${other.token}").build(),
        object : WebSocketListener() {
            // Keeps only the payload; the stub relay wraps each forwarded frame with op and
            // sessionId around it.
            override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text).getJSONObject("payload") }
        }).also { it.send(JSONObject().put("op", "join").put("sessionId", sid).toString()) }

    @Test fun appAsControllerSendsFramesThenStopAndRevokes() {
        tap("Bağlantılar")
        waitText("Oya")
        // Clicks the first clickable node that sits beside the peer's name, which starts a session
        // with that peer.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Oya")))[0].performClick()
        waitText("Onay bekleniyor")
        val s = other.arr("/sessions").getJSONObject(0)
        assertEquals("dalga-cift", s.getString("device_profile_id"))
        // The socket joins before the session is accepted, so the first command frame sent after
        // acceptance reaches it.
        val ws = relay(s.getString("id"))
        other.call("POST", "/sessions/${s.getString("id")}/accept")
        tap("Nabız")
        waitFor { got.size == 1 }
        // Tapping "Nabız" must send exactly the command frame for hazirDesenler index 1.
        assertEquals(SessionFrames.command("hazirDesenler", 1).toString(), got[0].toString())
        tap("Bağlantı kes")
        // Disconnecting both sends a stop frame and revokes the session. The stub then drops the
        // session from /sessions, since it lists only pending or active ones.
        waitFor { got.size == 2 && other.arr("/sessions").length() == 0 }
        assertEquals(SessionFrames.stop().toString(), got[1].toString())
        waitText("Cihazlar")
        ws.close(1000, null)
    }

    @Test fun appAsReceiverAppliesRelayFramesWithOngoingNotification() {
        val myId = other.arr("/connections").getJSONObject(0).getString("other_id")
        // The other peer opens the session with the app's account as receiver and the minik-tek
        // profile, so accepting it must switch the service to that profile.
        val sid = other.obj("POST", "/sessions", JSONObject().put("receiverId", myId).put("deviceProfileId", "minik-tek")).getString("id")
        tap("Kabul et")
        waitText("KONTROL EDİLİYORSUN")
        assertEquals("minik-tek", service.profile?.id)
        // Exactly one notification is shown while being controlled, and it is marked ongoing.
        assertTrue(nm.allNotifications.single().flags and Notification.FLAG_ONGOING_EVENT != 0)
        val adv = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeAdvertiser)
        fun aired() = adv.lastAdvertisingData?.manufacturerSpecificData?.get(0x05F1)?.toList()
        val ws = relay(sid)
        ws.send(JSONObject().put("op", "frame").put("sessionId", sid).put("payload", SessionFrames.command("yogunluk", 1)).toString())
        // A yogunluk index 1 command arriving over the relay airs 11 02 under the second profile's
        // prefix.
        waitFor { aired() == listOf<Byte>(0x6D, 0xB6.toByte(), 0x11, 0x02) }
        tap("DUR")
        // The local stop button acts at once, so this is checked without waiting.
        assertEquals(listOf<Byte>(0x6D, 0xB6.toByte(), 0x10, 0x00), aired())
        tap("Bağlantıyı kes")
        waitFor { other.arr("/sessions").length() == 0 }
        waitText("Cihazlar")
        // Ending the session also removes the ongoing notification.
        assertTrue(nm.allNotifications.isEmpty())
        ws.close(1000, null)
    }

    @Test fun relayBacksOffExponentiallyStopsOn1008AndConnectsOnceSignedIn() {
        var connects = 0
        var expired = 0
        val states = CopyOnWriteArrayList<RelayState>()
        // The port comes from a ServerSocket that is closed right away, so nothing listens there
        // and every connection attempt fails.
        val port = ServerSocket(0).use { it.localPort }
        // Sleeps give OkHttp's threads time to report failures; each idle then runs what they
        // posted to the main looper.
        fun pump() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }
        fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); pump() }
        // The token provider is called once per attempt, as the counts below assume, so connects
        // counts attempts.
        val dead = RelayClient(OkHttpClient(), CoroutineScope(Dispatchers.Main), { connects++; "t" }, "ws://127.0.0.1:$port/ws")
        dead.start()
        pump()
        // Retry delays double from 2000 ms to 16000 ms and are then capped at 30000 ms. At 1 ms
        // short of each delay the count has not grown, and at the delay it has. One first attempt
        // plus six retries gives 7.
        for ((i, wait) in listOf(2000L, 4000L, 8000L, 16000L, 30000L, 30000L).withIndex()) {
            idle(wait - 1); assertEquals(i + 1, connects)
            idle(1); assertEquals(i + 2, connects)
        }
        dead.stop()
        // After stop no further attempt is made, even a full minute later.
        idle(60_000)
        assertEquals(7, connects)

        // The stub upgrades the socket even for an unknown token and then closes it with 1008.
        val bad = RelayClient(OkHttpClient(), CoroutineScope(Dispatchers.Main), { connects++; "bad" }, Stub.server.wsUrl)
        bad.onState = { states += it }
        bad.onAuthExpired = { expired++ }
        bad.start()
        waitFor { expired == 1 }
        idle(60_000)
        // A 1008 close reports expiry once and is not retried: connects moves only from 7 to 8
        // within the next minute.
        assertEquals(1 to 8, expired to connects)
        assertEquals(RelayState.Disconnected, states.last())

        var token: String? = null
        val late = RelayClient(OkHttpClient(), CoroutineScope(Dispatchers.Main), { token }, Stub.server.wsUrl)
        late.onState = { states += it }
        late.start()
        pump()
        token = me.token
        // A start made while the provider still returned null must not keep a later start from
        // connecting once a token is available.
        late.start()
        waitFor { states.last() == RelayState.Connected }
        late.stop()
    }
}
