package com.wellaro.touch

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.wellaro.touch.ble.AdvertiserService
import com.wellaro.touch.net.AppLockStore
import com.wellaro.touch.net.ChatLocalStore
import com.wellaro.touch.net.ProfileStore
import com.wellaro.touch.net.TokenStore
import com.wellaro.touch.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** One stub server per JVM; Net reads the two settings once, so they are set before the app starts. */
object Stub {
    val server: StubServer by lazy {
        StubServer().also {
            it.start()
            System.setProperty("wellaro.api", it.apiBase)
            System.setProperty("wellaro.ws", it.wsUrl)
        }
    }
}

/** An account played over plain HTTP, as the other side of a connection. */
class Peer(val email: String, val name: String = email.substringBefore("@"), val password: String = "Parola1!") {
    private val http = OkHttpClient()
    val token: String by lazy {
        call("POST", "/auth/register", JSONObject().put("email", email).put("password", password).put("displayName", name), null)
        JSONObject(call("POST", "/auth/login", JSONObject().put("email", email).put("password", password), null)).getString("token")
    }

    fun call(method: String, path: String, body: JSONObject? = null, bearer: String? = token): String {
        val b = Request.Builder().url(Stub.server.apiBase + path)
        bearer?.let { b.header("Authorization", "Bearer $it") }
        if (method == "POST") b.post((body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        return http.newCall(b.build()).execute().use { it.body!!.string() }
    }
    fun obj(method: String, path: String, body: JSONObject? = null) = JSONObject(call(method, path, body))

    /** Joins a new invite code of [other]'s, so the two accounts are connected. */
    fun join(other: Peer) = call("POST", "/invites/consume",
        JSONObject().put("code", other.obj("POST", "/invites", JSONObject().put("role", "partner")).getString("code")))
    fun arr(path: String) = JSONArray(call("GET", path))
}

/**
 * The host's part of starting MainActivity under Robolectric: the stub server, clean stores, the real
 * AdvertiserService registered for bindService, the permissions granted; then the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a dialog with a text field never gets idle under Robolectric.
@Config(qualifiers = "w320dp-h860dp")
abstract class AppHarness {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var service: AdvertiserService

    /** Runs before MainActivity starts (stored sign-in, lock, ...). */
    open fun beforeLaunch() {}

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Stub.server
            runBlocking {
                TokenStore(app).clear(); ProfileStore(app).clear(); AppLockStore(app).disable(); ChatLocalStore(app).clear()
            }
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
            service = Robolectric.buildService(AdvertiserService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, AdvertiserService::class.java), service.onBind(Intent()))
            beforeLaunch()
        }
    }).around(compose)

    /** Signs [peer] up on the stub and stores its session as a sign-in would (start signed in). */
    fun signedIn(peer: Peer) = runBlocking {
        TokenStore(app).set(peer.token)
        ProfileStore(app).onLogin(peer.email)
    }

    fun profile() = runBlocking { ProfileStore(app).profile.first() }

    fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Stops and resumes the activity, as leaving the app and coming back does. */
    fun pause() = compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)

    /** Lets real time pass for network threads, and the main looper's and Compose's clocks follow it. */
    fun settle(ms: Long = 200) {
        var left = ms
        while (left > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.mainClock.advanceTimeBy(20)
            compose.waitForIdle()
            left -= 20
        }
    }

    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            settle(50)
        }
    }

    /** An element showing [text], or an icon described by it. */
    fun shown(text: String, substring: Boolean = false) = hasText(text, substring) or hasContentDescription(text, substring)

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(shown(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, substring: Boolean = false) = waitFor { shows(text, substring) }

    /** Taps the first clickable element showing [text], else the first element showing it. */
    fun tap(text: String, substring: Boolean = false) {
        waitText(text, substring)
        val clickable = compose.onAllNodes(shown(text, substring) and hasClickAction())
        val node = (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else compose.onAllNodes(shown(text, substring)))[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    /** The text field labelled exactly [label], else the one whose label contains it. */
    fun field(label: String): SemanticsNodeInteraction {
        val exact = compose.onAllNodes(hasSetTextAction() and hasText(label))
        return if (exact.fetchSemanticsNodes().isNotEmpty()) exact[0]
        else compose.onNode(hasSetTextAction() and hasText(label, substring = true))
    }

    fun type(label: String, value: String) { field(label).performTextInput(value); settle(50) }
}
