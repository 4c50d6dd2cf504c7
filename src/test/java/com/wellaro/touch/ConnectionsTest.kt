/*
 * Drives the connections screens under Robolectric as a signed-in peer, while other peers act on
 * the server through their call/obj/arr helpers. beforeLaunch reads the running test's name from
 * the TestName rule, so only the tests that need it create connections or a pending session before
 * sign-in. The tests cover the panel's counts, copying and sharing a generated invite code,
 * joining by code with input cleanup and a server error, replacement of a code after enough time
 * passes, and the nickname and name fallback of ConnectionsViewModel.displayName.
 */
package com.wellaro.touch

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.wellaro.touch.net.ChatLocalStore
import com.wellaro.touch.net.Connection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ConnectionsTest : AppHarness() {
    private fun peer() = Peer("c${System.nanoTime()}@t.io")
    private val me = peer()
    private val other = peer()
    private val third = peer()
    /**
     * order = -2 makes this rule wrap rules with a higher order, so methodName is already set when
     * those run.
     */
    @get:Rule(order = -2) val test = TestName()

    override fun beforeLaunch() {
        // There is no else branch, so any other test starts with no connections and no session.
        when (test.methodName) {
            "panelShowsCountsAndOpensScreens" -> {
                me.join(other)
                // idOf(other) is me's id, so other sends me a session request, which shows as the
                // incoming request.
                other.call("POST", "/sessions", JSONObject().put("receiverId", idOf(other)).put("deviceProfileId", "x"))
            }
            "displayNameFallsBack" -> { me.join(other); me.join(third) }
        }
        signedIn(me)
    }

    private fun invite(p: Peer) = p.obj("POST", "/invites", JSONObject().put("role", "partner")).getString("code")
    /**
     * other_id of the peer's first connection; in displayNameFallsBack that is other, since
     * other's name must be replaced by the nickname.
     */
    private fun idOf(from: Peer) = from.arr("/connections").getJSONObject(0).getString("other_id")
    private fun count(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().size
    /**
     * Leaves and reopens "Bağlantılar", so the screen shows fresh data.
     */
    private fun openConnections() { back(); settle(); tap("Bağlantılar") }
    private val input get() = compose.onNode(hasSetTextAction())
    private val join get() = compose.onNodeWithText("Katıl")

    @Test fun panelShowsCountsAndOpensScreens() {
        waitText(me.name)
        waitFor { count("1") == 2 } // one connection, one incoming request
        tap("Reddet")
        // After "Reddet" the request count drops to 0 while the connection count stays 1.
        waitFor { count("0") == 1 && count("1") == 1 }
        tap("Cihazlar"); waitText("Minik Tek")
        back(); settle()
        tap("Bağlantılar"); waitText("Bağlantılarım"); waitText(other.name)
    }

    @Test fun createdCodeIsCopiedSharedAndUsedByPeer() {
        tap("Bağlantılar"); tap("Kod oluştur"); waitText("Kopyala")
        tap("Kopyala")
        val code = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(5, code.length); assertTrue(shows(code)); assertTrue(shows("Süre: 9 dk"))
        // Robolectric now throws ActivityNotFoundException for intents that no activity resolves,
        // so the WhatsApp send fails and the toast is shown.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithContentDescription("WhatsApp ile gönder").performClick(); settle()
        assertEquals("WhatsApp bulunamadı. Genel sür kullanın.", ShadowToast.getTextOfLatestToast())
        // Switched off again, so the chooser start is only recorded.
        shadowOf(app).checkActivities(false)
        compose.onNodeWithContentDescription("Diğer uygulamalarla gönder").performClick(); settle()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text ends with the code itself.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(code))

        // other consumes the code over the API, creating the connection without the UI.
        other.call("POST", "/invites/consume", JSONObject().put("code", code))
        assertEquals(me.name, other.arr("/connections").getJSONObject(0).getString("other_name"))
        openConnections()
        waitText(other.name)
        assertTrue(shows("Kod oluştur")) // the used invite is dismissed
        back(); settle()
        // Exactly one node shows "1".
        waitText("Bekleyen istek"); assertEquals(1, count("1"))
    }

    @Test fun joinsWithCodeAndShowsServerError() {
        val code = invite(other)
        tap("Bağlantılar"); waitText("Katıl")
        // The code is typed in three pieces; for a code ABCDE the keys are "ab- ", "CD" and
        // "e!Q7", and the field must then read ABCDE, with lower case raised, separators and "!"
        // dropped, and "Q7" cut off after five characters.
        input.performTextInput(code.take(2).lowercase() + "- ")
        input.performTextInput(code.substring(2, 4)); settle()
        // Four code characters are not enough to enable "Katıl".
        join.assertIsNotEnabled()
        input.performTextInput(code.drop(4).lowercase() + "!Q7"); settle()
        assertEquals(code, input.fetchSemanticsNode().config[EditableText].text)
        join.assertIsEnabled().performClick()
        waitText("Bağlantı kuruldu."); waitText(other.name)
        // An unknown code brings the server's error text, which "Tamam" dismisses.
        input.performTextInput("00000"); settle()
        join.performClick()
        waitText("Davet kodu bulunamadı.")
        tap("Tamam"); assertFalse(shows("Davet kodu bulunamadı."))
    }

    @Test fun staleInviteIsReplaced() {
        tap("Bağlantılar"); tap("Kod oluştur"); tap("Kopyala")
        val clip = app.getSystemService(ClipboardManager::class.java)!!
        val first = clip.primaryClip!!.getItemAt(0).text.toString()
        // After 4 idle minutes, copying gives the same code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        openConnections(); tap("Kopyala")
        assertEquals(first, clip.primaryClip!!.getItemAt(0).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // After 6 minutes in total, the old code leaves the screen and copying gives a new one.
        openConnections(); waitFor { !shows(first) }; tap("Kopyala")
        val second = clip.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(first != second && shows(second))
    }

    @Test fun displayNameFallsBack() {
        waitText(me.name) // set after start: a cold start wipes nicknames (AuthChangeEffect, Loading)
        runBlocking { ChatLocalStore(app).setNickname(idOf(me), "Canım") }
        tap("Bağlantılar"); waitText("Canım"); waitText(third.name)
        assertFalse(shows(other.name))
        val vm = ViewModelProvider(compose.activity)[ConnectionsViewModel::class.java]
        // A Connection with empty strings in its last three fields gets "Kişi".
        assertEquals("Kişi", vm.displayName(Connection("c", "o", "", "", "")))
    }
}
