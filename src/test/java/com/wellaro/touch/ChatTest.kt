/*
 * Runs the chat screen end to end under Robolectric and Compose: chatJob signs in as one peer,
 * connects it to a second peer, and drives the UI, while the second peer reads and posts through
 * its arr/obj helpers, so both directions of traffic are checked on the server. It checks that
 * opening a thread records it in ChatLocalStore.openedThreads, that own and incoming texts sit on
 * different sides, that a picked image becomes an image message, that a nickname persists after
 * leaving the thread, and that ChatViewModel.messages empties after "Çıkış yap". ChatNetTest has
 * no UI: it checks the single token retry of MediaLoader.authClient and three error messages from
 * ApiClient.uploadMedia.
 */
package com.wellaro.touch

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.wellaro.touch.net.ApiClient
import com.wellaro.touch.net.ApiResult
import com.wellaro.touch.net.ChatLocalStore
import com.wellaro.touch.net.TokenStore
import com.wellaro.touch.ui.MediaLoader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Gives picked media a type, as the photo picker's provider does. */
class Pics : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers image/png for every Uri, whatever bytes were registered for it.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * No rows are offered; chatJob supplies the picked bytes through registerInputStream on the
     * shadow resolver instead.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class ChatTest : AppHarness() {
    /**
     * The nanoTime suffix gives each test instance its own address.
     */
    private val me = Peer("c${System.nanoTime()}@t.io")
    private val other = Peer("o${System.nanoTime()}@t.io", "Deniz")

    override fun beforeLaunch() {
        signedIn(me)
        // Leaves exactly one connection, which chatJob reads at index 0.
        me.join(other)
    }

    @Test fun chatJob() {
        // The id of other's only connection (the one with me) is the thread key for the store and
        // the messages query.
        val conn = other.arr("/connections").getJSONObject(0).getString("id")
        // Reads the current first value of the persisted flow on each call, so the set can be
        // checked before and after opening the thread.
        val opened = { runBlocking { ChatLocalStore(app).openedThreads.first() } }
        tap("Profiller")
        waitText("Deniz")
        assertTrue(opened().isEmpty())
        tap("Deniz")
        // Opening the thread adds exactly this one connection id.
        assertEquals(setOf(conn), opened())
        compose.onNode(hasSetTextAction()).performTextInput("Merhaba")
        compose.onNodeWithContentDescription("Gönder").performClick()
        // Polls other's view of the server, so the send is confirmed there and not only in the
        // local list.
        waitFor { other.arr("/messages?connectionId=$conn").let { it.length() == 1 && it.getJSONObject(0).getString("body") == "Merhaba" } }
        other.obj("POST", "/messages", JSONObject().put("connectionId", conn).put("body", "Selam"))
        compose.mainClock.advanceTimeBy(3_000) // the thread's poll delays on the compose clock
        waitText("Selam")
        val left = { t: String -> compose.onNodeWithText(t).getBoundsInRoot().left }
        // Own message lies further right: the left edge of "Merhaba" must exceed that of "Selam".
        assertTrue(left("Merhaba") > left("Selam"))

        val uri = Uri.parse("content://t4.media/1")
        // Registers Pics under authority t4.media, the authority of the Uri above.
        Robolectric.buildContentProvider(Pics::class.java).create("t4.media")
        shadowOf(app.contentResolver).registerInputStream(uri, "PNGDATA".byteInputStream())
        compose.onNodeWithContentDescription("Ekle").performClick(); settle()
        val act = shadowOf(compose.activity)
        // Tapping "Ekle" starts an activity for result; the test answers that request itself with
        // RESULT_OK and the Uri as data.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { compose.onAllNodesWithContentDescription("Fotoğraf").fetchSemanticsNodes().isNotEmpty() }
        // Index 2: after "Merhaba" and "Selam" the upload is the third message, and it must carry
        // media_type image.
        assertEquals("image", other.arr("/messages?connectionId=$conn").getJSONObject(2).getString("media_type"))
        compose.onNodeWithContentDescription("Takma ad").performClick(); settle()
        field("Takma ad").performTextReplacement("Dostum")
        tap("Kaydet")
        waitText("Dostum")
        compose.onNodeWithContentDescription("Geri").performClick(); settle()
        // The nickname must still show after "Geri" leaves the thread.
        waitText("Dostum")

        // ViewModelProvider returns the instance already held for this activity under that class,
        // not a new one.
        val chat = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        // Two texts plus one image.
        assertEquals(3, chat.messages.value.size)
        tap("Ayarlar")
        compose.onNodeWithText("Çıkış yap").performScrollTo().performClick()
        // After "Çıkış yap" the held message list must become empty.
        waitFor { chat.messages.value.isEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatNetTest {
    private val app: android.app.Application = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    /**
     * Clears the TokenStore for null or stores the given token before building the client, so each
     * call sets the session state first.
     */
    private fun api(token: String?) = ApiClient(base = Stub.server.apiBase, tokens = TokenStore(app).also { runBlocking { if (token == null) it.clear() else it.set(token) } })

    @Test fun mediaLoaderRetriesOnceWithNewToken() = MockWebServer().use { srv ->
        var good = ""
        val seen = mutableListOf<String?>()
        // Accepts only "Bearer $good" and records every Authorization header it receives in seen.
        srv.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val a = request.getHeader("Authorization"); seen += a
                return MockResponse().setResponseCode(if (a == "Bearer $good") 200 else 401)
            }
        }
        // Built once and reused, so a token it caches carries over between the calls below.
        val http = MediaLoader.authClient(app)
        // Sets both the accepted token and the stored token, then returns the status code of one
        // GET.
        val get = { tok: String, want: String ->
            good = want; runBlocking { TokenStore(app).set(tok) }
            http.newCall(Request.Builder().url("http://127.0.0.1:${srv.port}/m").build()).execute().use { it.code }
        }
        // Store and server agree on t1, so one request gives 200.
        assertEquals(200, get("t1", "t1"))
        seen.clear()
        assertEquals(200, get("t2", "t2")) // cached t1 refused -> store reread -> one retry
        assertEquals(listOf("Bearer t1", "Bearer t2"), seen)
        seen.clear()
        assertEquals(401, get("t2", "x")) // same token again: no retry
        // The refused token equals the stored one, so the 401 comes back after a single request.
        assertEquals(1, seen.size)
    }

    @Test fun uploadErrors() = runBlocking {
        val a = Peer("u${System.nanoTime()}@t.io")
        a.join(Peer("v${System.nanoTime()}@t.io"))
        val conn = a.arr("/connections").getJSONObject(0).getString("id")
        val uri = Uri.parse("content://t4.media/2")
        val cr = app.contentResolver
        // A supplier returns a new stream on each open, so each of the three uploads gets fresh
        // bytes.
        shadowOf(cr).registerInputStreamSupplier(uri) { "x".byteInputStream() }
        // With the store cleared, the call returns Err with this message.
        assertEquals("Oturum bulunamadı", (api(null).uploadMedia(conn, cr, uri, "image/png", 1) as ApiResult.Err).message)
        assertEquals("Yalnızca fotoğraf veya video.", (api(a.token).uploadMedia(conn, cr, uri, "text/plain", 1) as ApiResult.Err).message)
        assertEquals("Bağlantı bulunamadı.", (api(a.token).uploadMedia("nope", cr, uri, "image/png", 1) as ApiResult.Err).message)
    }
}
