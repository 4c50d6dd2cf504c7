/*
 * Covers the settings rows and the app lock through the UI, and AppLockStore directly.
 * beforeLaunch signs in a new account before the activity starts. For appLock only, it also stores
 * PIN 1234, so that test opens on the PIN screen. lockStoreAndBackoff seeds five failures in the
 * store and then times AppViewModel.unlock's wait on the main looper clock.
 */
package com.wellaro.touch

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.datastore.core.DataStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.wellaro.touch.net.AppLockStore
import com.wellaro.touch.net.TokenStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class SettingsLockTest : AppHarness() {
    /**
     * The low order puts this rule outside rules with a higher order, so the method name is
     * already set when beforeLaunch reads it.
     */
    @get:Rule(order = -2) val name = TestName()
    private val email = "s${System.nanoTime()}@t.io"
    private val lock get() = AppLockStore(app)
    /**
     * True while the window has FLAG_SECURE set; the assertions tie this to the lock being on.
     */
    private val secure get() = compose.activity.window.attributes.flags and FLAG_SECURE != 0
    private fun pin(p: String) = p.forEach { tap("$it") }
    /**
     * Clears the i-th editable field before typing, so a value from an earlier attempt is replaced
     * rather than extended.
     */
    private fun input(i: Int, v: String) = compose.onAllNodes(hasSetTextAction())[i].run { performTextClearance(); performTextInput(v); settle(50) }

    override fun beforeLaunch() {
        signedIn(Peer(email))
        if (name.methodName == "appLock") runBlocking { lock.setPin("1234") }
    }

    @Test fun settingsRows() {
        tap("Ayarlar")
        waitText(email)
        tap("İsmi düzenle")
        // Leading and trailing spaces are trimmed before the name is saved.
        input(0, "  Ayşe Nur  ")
        tap("Kaydet")
        waitText("Ayşe Nur")
        assertEquals("Ayşe Nur", profile().displayName)

        tap("Simge değiştir")
        // Picks the fourth clickable node inside the dialog; the assertion expects colour index 3
        // to be stored.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[3].performClick()
        tap("🔥"); tap("Выбрать")
        assertEquals("🔥" to 3, profile().run { avatarEmoji to avatarColor })
        assertTrue(shows("🔥"))

        waitText("Bağlı")
        assertTrue(shows("Verildi"))
        shadowOf(app).denyPermissions(BLUETOOTH_ADVERTISE)
        pause()
        tap("Bluetooth/bildirim izni gerekli")
        // With BLUETOOTH_ADVERTISE revoked, the row asks for both permissions in this order.
        assertEquals(listOf(BLUETOOTH_ADVERTISE, POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())

        tap("Güncellemeleri denetle")
        // With no update published on the stub server, the check reports that the app is already
        // up to date.
        waitFor { ShadowToast.getTextOfLatestToast() == "Zaten en güncel sürümdesiniz." }
        tap("Gizlilik"); waitText("Komut çerçeveleri", true); tap("Tamam")
        val v = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // The about text starts with the installed versionName followed by a newline.
        tap("Hakkında"); waitText("Wellaro Touch $v\n", true)
    }

    @Test fun appLock() {
        waitText("PIN gir")
        assertFalse(shows("Ayarlar"))
        pin("0000"); waitText("Yanlış PIN, tekrar dene")
        pin("1234"); tap("Ayarlar"); waitText("Açık")
        assertTrue(secure)

        // Turning the lock off needs the current PIN. A wrong one keeps the lock and shows an
        // error; the right one clears FLAG_SECURE and disables the store.
        tap("Uygulama kilidi"); input(0, "9999"); tap("Kapat"); waitText("Yanlış PIN.")
        input(0, "1234"); tap("Kapat"); waitFor { !secure }
        assertFalse(runBlocking { lock.isEnabled() })

        // A new PIN is only accepted once both fields match.
        tap("Uygulama kilidi"); input(0, "2468"); input(1, "2469"); waitText("PIN'ler eşleşmiyor.")
        input(1, "2468"); tap("Kaydet"); waitText("Açık")
        assertTrue(secure)
        // Sending the app to the background locks it again.
        pause(); waitText("PIN gir")
        tap("PIN'i unuttum")
        waitText("Kilit sıfırlandı. Tekrar giriş yap.")
        // The forgotten-PIN path disables the lock, removes the stored token and clears the
        // profile's email.
        assertTrue(runBlocking { TokenStore(app).get() == null && !lock.isEnabled() } && profile().email == "")
    }

    @Test fun lockStoreAndBackoff() {
        val s = lock
        // The store's DataStore is private, so it is read by reflection to compare raw stored
        // data.
        val ds = AppLockStore::class.java.getDeclaredField("ds").apply { isAccessible = true }.get(s) as DataStore<*>
        runBlocking {
            // Setting the same PIN twice must change the stored data, so what is kept for a PIN
            // differs from call to call.
            s.setPin("1234"); val first = ds.data.first(); s.setPin("1234")
            assertNotEquals(first, ds.data.first())
            assertTrue(s.verify("1234")); assertFalse(s.verify("1235"))
            s.recordFail(); s.recordFail(); assertEquals(2, s.failCount())
            s.disable()
            // disable makes verify fail even for the old PIN and resets the failure count to 0.
            assertFalse(s.verify("1234")); assertEquals(0, s.failCount())
            s.setPin("1234"); repeat(5) { s.recordFail() }
        }
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        val looper = shadowOf(Looper.getMainLooper())
        fun run() = repeat(15) { Thread.sleep(20); looper.idle() }
        var r: Boolean? = null
        // 5 stored failures wait 5 s, 6 wait 10 s; a wrong PIN counts, the right one resets.
        for ((p, ms) in listOf("0000" to 5000L, "1234" to 10000L)) {
            r = null
            vm.unlock(p) { r = it }
            // Each wait is checked 100 ms before and 100 ms after it ends. With 5 stored failures
            // the result is still null at 4900 ms and false at 5100 ms. The wrong PIN makes 6
            // failures, so the right PIN waits 10000 ms before answering true.
            run(); looper.idleFor(Duration.ofMillis(ms - 100)); run()
            assertNull(r)
            looper.idleFor(Duration.ofMillis(200)); run()
            assertEquals(p == "1234", r)
        }
        assertEquals(0, runBlocking { s.failCount() })
    }
}
