/*
 * Drives local device control and checks the manufacturer-specific bytes last given to the
 * Robolectric shadow BLE advertiser, together with the status text the activity shows. Each test
 * picks a profile from the activity's catalog. It then sends commands in one of three ways: taps
 * on the panel, direct calls on the service, or JSON frames passed to
 * SessionController.handleFrame. The results are read back through aired() and
 * advertisementRequestCount. Pattern timing and the delayed end of advertising are measured by
 * advancing the main looper's clock instead of real time.
 */
package com.wellaro.touch

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import com.wellaro.touch.ble.CustomPattern
import com.wellaro.touch.ble.DeviceProfile
import com.wellaro.touch.ble.Protocol
import com.wellaro.touch.control.SessionController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ControlTest : AppHarness() {
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val adv by lazy { shadowOf(adapter.bluetoothLeAdvertiser) }
    /**
     * Gives null when nothing has been advertised yet or the last data has nothing under that id.
     * The default id is where the second catalog profile's frames land in these tests.
     */
    private fun aired(id: Int = 0x05F1) = adv.lastAdvertisingData?.manufacturerSpecificData?.get(id)?.toList()
    private fun hex(s: String) = Protocol.hexToBytes(s).toList()
    /**
     * Advances the main looper's clock by the given milliseconds and runs everything that falls
     * due in that window, so pattern step lengths can be checked to the millisecond.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val status get() = compose.activity.status
    private val minik get() = compose.activity.catalog[1]

    /**
     * The nanoTime suffix gives every test a new account on the shared stub server.
     */
    override fun beforeLaunch() = signedIn(Peer("c${System.nanoTime()}@t.io"))

    @Test fun localControlFromPanelToAdvertiser() {
        tap("Cihazlar")
        waitText("Dalga Çift")
        tap("Minik Tek")
        assertEquals("minik-tek", service.profile?.id)
        tap("Titreşim")
        assertEquals(hex("6D B6 12 01") to "Titreşim", aired() to status)
        // Moves the intensity slider through its SetProgress semantics action to 1f. The next
        // assertion shows that this airs 11 02 with status "Güçlü".
        compose.onNode(SemanticsMatcher.keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(1f) }
        assertEquals(hex("6D B6 11 02") to "Güçlü", aired() to status)
        tap("Kalp atışı")
        assertEquals("Kalp atışı", status)
        tap("Durdur")
        assertEquals(hex("6D B6 10 00") to "Durduruldu", aired() to status)
        // The stop frame stays on air briefly. The pattern test shows the advertisement is torn
        // down exactly 500 ms after stopAll, so 600 ms is past that point.
        settle(600)
        assertEquals(0, adv.advertisementRequestCount)
        back(); waitText("Seçili"); back(); waitText("Bağlantılar")

        // The permission is revoked before the pause, so when the screen comes back the panel
        // shows the permission notice and a command tap airs nothing.
        shadowOf(app).denyPermissions(BLUETOOTH_ADVERTISE)
        pause()
        tap("Cihazlar"); tap("Minik Tek")
        waitText("Bluetooth izni gerekli")
        tap("Titreşim")
        assertEquals("Bluetooth izni yok", status)
        assertEquals(0, adv.advertisementRequestCount)
        tap("İzin ver")
        assertTrue(BLUETOOTH_ADVERTISE in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun framesArePrefixPlusCommandUnderCompanyIdWithChannel2ForCiftKanal() {
        service.setProfile(compose.activity.catalog[0])
        service.sendCommand("x", "01 00 02")
        // Channel 2 (last started) carries 010002 xor 708773 after the prefix.
        assertEquals(2 to hex("A7 01 71 87 71"), adv.advertisementRequestCount to aired(0xFFF0))
        // The second pair only shows that hexToBytes ignores letter case.
        assertEquals("000000" to hex("a7 ff"), Protocol.deriveChannel2("70 87 73") to Protocol.hexToBytes("A7 FF").toList())
        service.setProfile(minik)
        service.sendCommand("Hafif", "11 01")
        // Only one advertisement is running after switching to the second profile, so the two
        // started for catalog[0] were stopped.
        assertEquals(1 to hex("6D B6 11 01"), adv.advertisementRequestCount to aired())
        shadowOf(app).denyPermissions(BLUETOOTH_ADVERTISE)
        service.sendCommand("Güçlü", "11 02")
        // A refused command changes only the status; the previous frame 11 01 stays on air.
        assertEquals("Bluetooth izni yok" to hex("6D B6 11 01"), status to aired())
        shadowOf(app).grantPermissions(BLUETOOTH_ADVERTISE)
        service.setProfile(null)
        service.sendCommand("Güçlü", "11 02")
        assertEquals("Cihaz seçilmedi", status)
        service.setProfile(minik)
        shadowOf(adapter).setEnabled(false)
        service.sendCommand("Güçlü", "11 02")
        // A disabled adapter is refused the same way, again keeping 11 01 on air.
        assertEquals("Bluetooth kapalı" to hex("6D B6 11 01"), status to aired())
    }

    @Test fun patternStepsLastTheirSureAndLoopUntilReplacedOrStopped() {
        service.setProfile(minik)
        service.startPattern(minik.ozelDesenler[0]) // 11 02 for 200 ms, 10 00 for 300 ms
        // Each pair is the wait followed by the frame expected after it. Trace: at 0 and 199 ms
        // the first step 11 02 is on air, at 200 ms it turns to 10 00, at 499 ms it is still 10
        // 00, and at 500 ms the pattern loops back to 11 02.
        for ((wait, frame) in listOf(0L to "11 02", 199L to "11 02", 1L to "10 00", 299L to "10 00", 1L to "11 02")) {
            idle(wait); assertEquals(hex("6D B6 $frame"), aired())
        }
        // A plain command replaces the running pattern. After a further 1000 ms no pattern step
        // has overwritten 11 01.
        service.sendCommand("Hafif", "11 01")
        idle(1000)
        assertEquals(hex("6D B6 11 01"), aired())
        service.startPattern(CustomPattern("boş", emptyList()))
        service.stopAll()
        // Starting an empty pattern and then calling stopAll leaves one advertisement carrying the
        // stop frame. It ends 500 ms later (still 1 at 499 ms, 0 at 500 ms).
        assertEquals(hex("6D B6 10 00") to 1, aired() to adv.advertisementRequestCount)
        idle(499); assertEquals(1, adv.advertisementRequestCount)
        idle(1); assertEquals(0, adv.advertisementRequestCount)
    }

    @Test fun handleFrameIgnoresUnknownOpGroupIndexAndNullProfile() {
        service.setProfile(minik)
        // Runs a frame against the second catalog profile unless a profile, possibly null, is
        // passed.
        fun f(s: String, p: DeviceProfile? = minik) = SessionController.handleFrame(p, JSONObject(s), service)
        f("""{"op":"command","group":"led","index":0}""")
        assertEquals(hex("6D B6 13 01") to "Işık", aired() to status)
        listOf("""{"op":"x","group":"yogunluk","index":0}""", """{"op":"command","group":"x","index":0}""",
            """{"op":"command","group":"yogunluk","index":2}""", """{"op":"command","group":"yogunluk"}""",
            """{"op":"pattern","index":1}""", """{"op":"pattern"}""").forEach { f(it) }
        // A stop frame with a null profile is ignored too, so nothing is stopped.
        f("""{"op":"stop"}""", null)
        assertEquals(hex("6D B6 13 01") to "Işık", aired() to status)
        // Pattern index 0 airs its first step 11 02 and sets the status that the panel's "Kalp
        // atışı" button also sets.
        f("""{"op":"pattern","index":0}""")
        assertEquals(hex("6D B6 11 02") to "Kalp atışı", aired() to status)
        f("""{"op":"command","group":"hazirDesenler","index":0}""")
        // hazirDesenler index 0 airs 12 01, the same frame the "Titreşim" button airs in the first
        // test.
        assertEquals(hex("6D B6 12 01"), aired())
        f("""{"op":"stop"}""")
        assertEquals(hex("6D B6 10 00") to "Durduruldu", aired() to status)
    }
}
