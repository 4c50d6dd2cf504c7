/*
 * Tests in-app updates and the store channel against the stub server's update endpoints.
 * beforeLaunch publishes an update or a channel message, chosen by test name, before the activity
 * starts. The @After method clears both so later tests in the process see neither. inAppUpdate
 * follows the banner through the unknown-sources prompt to the install intent. storeMigration
 * checks the store notices shown after unlocking. versionSizeAndFailure calls AppUpdater and
 * installUpdate directly.
 */
package com.wellaro.touch

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import com.wellaro.touch.net.AppLockStore
import com.wellaro.touch.update.AppUpdater
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class UpdateTest : AppHarness() {
    @get:Rule(order = -2) val name = TestName()
    private val apk = ByteArray(3000) { it.toByte() }
    private val store = "https://store.example/wellaro"
    /**
     * Robolectric removes each intent as it is read, so every use of this property returns the
     * next started activity.
     */
    private val started get() = shadowOf(compose.activity).nextStartedActivity
    private fun toast(t: String) = waitFor { ShadowToast.getTextOfLatestToast() == t }

    override fun beforeLaunch() {
        signedIn(Peer("u${System.nanoTime()}@t.io"))
        when (name.methodName) {
            "inAppUpdate" -> Stub.server.publishUpdate(7, "2.0", "Hatalar giderildi.", apk)
            "storeMigration" -> {
                Stub.server.setChannel(true, true, "Mağazaya taşındık.", store)
                runBlocking { AppLockStore(app).setPin("1234") }
            }
        }
    }

    @After fun unpublish() {
        Stub.server.publishUpdate(0, "", "", ByteArray(0))
        Stub.server.setChannel(false, false, "", "")
    }

    @Test fun inAppUpdate() {
        waitText("Wellaro Touch 2.0 yayınlandı.")
        assertEquals(true, shows("Hatalar giderildi."))
        tap("Sonra")
        assertFalse(shows("Yeni sürüm var"))
        tap("Ayarlar"); tap("Güncellemeleri denetle")
        tap("Güncelle")
        // Without permission to install packages, "Güncelle" opens this package's unknown-sources
        // settings and explains why in a toast.
        assertEquals(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.wellaro.touch")).toUri(0), started.toUri(0))
        toast("Kurmak için bu kaynaktan yüklemeye izin verin, sonra tekrar deneyin.")

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("Güncelle")
        waitFor { !shows("Yeni sürüm var") }
        // Once installs are allowed, the APK is handed over as ACTION_VIEW of the package-archive
        // type through a content URI, and its bytes must equal the published ones.
        val i = started
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        assertEquals("content", i.data!!.scheme)
        assertArrayEquals(apk, app.contentResolver.openInputStream(i.data!!)!!.readBytes())
    }

    @Test fun storeMigration() {
        waitText("PIN gir")
        // The store notice is not shown while the PIN screen is up.
        assertFalse(shows("Mağazaya git"))
        "1234".forEach { tap("$it") }
        waitText("Mağazaya taşındık.")
        // A forced notice hides the rest of the app, so settings are not reachable.
        assertFalse(shows("Ayarlar"))
        tap("Mağazaya git")
        assertEquals(Intent.ACTION_VIEW to store, started.run { action to dataString })

        Stub.server.setChannel(true, false, "Mağazada da varız.", store)
        // Recreating the activity makes it read the changed channel again.
        compose.activityRule.scenario.recreate()
        "1234".forEach { tap("$it") }
        waitText("Mağazada da varız.")
        tap("Şimdi değil")
        assertFalse(shows("Mağazada da varız."))
        // A notice that is not forced can be dismissed, and the app shows its settings again.
        assertEquals(true, shows("Ayarlar"))
    }

    @Test fun versionSizeAndFailure() {
        val a = compose.activity
        Stub.server.publishUpdate(1, "1.0", "", apk)
        // Version code 1 counts as no update while 2 does, and the reported size is the APK's
        // length.
        assertNull(runBlocking { AppUpdater.check(a) })
        Stub.server.publishUpdate(2, "1.1", "", apk)
        val info = runBlocking { AppUpdater.check(a) }!!
        assertEquals(apk.size.toLong(), info.size)
        // Download gives null when the expected size is off by one or the URL is wrong, and
        // succeeds only with both right.
        assertNull(runBlocking { AppUpdater.download(a, info.url, info.size + 1) })
        assertNull(runBlocking { AppUpdater.download(a, info.url + "x", info.size) })
        assertNotNull(runBlocking { AppUpdater.download(a, info.url, info.size) })

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val up = mutableStateOf<AppUpdater.Info?>(info)
        val busy = mutableStateOf(true)
        // A size that does not match makes the install fail. The update stays offered, busy is
        // cleared, and no APK file is left in the cache.
        runBlocking { installUpdate(a, info.copy(size = 1), busy, up) }
        toast("Güncelleme başarısız, tekrar deneyin.")
        assertEquals(info to false, up.value to busy.value)
        assertFalse(File(a.cacheDir, "updates/update.apk").exists())
    }
}
