package com.wellaro.touch

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.wellaro.touch.ble.AdvertiserService
import com.wellaro.touch.ble.DeviceCatalog
import com.wellaro.touch.ble.DeviceProfile
import com.wellaro.touch.net.RelayState
import com.wellaro.touch.ui.theme.WellaroTouchTheme

class MainActivity : ComponentActivity() {

    /**
     * Set only by the service connection, so null means no service is currently bound.
     */
    var service: AdvertiserService? by mutableStateOf(null); private set
    var catalog: List<DeviceProfile> = emptyList(); private set
    var selected: DeviceProfile? by mutableStateOf(null)
    var status by mutableStateOf("Hazır"); private set
    var hasPerm by mutableStateOf(false); private set
    // Relay (internet) köprüsü durumu.
    var relayState: RelayState by mutableStateOf(RelayState.Disconnected); private set
    // Relay oturum süresi doldu sayacı; servis her bildirdiğinde bir artar.
    var relayAuthExpired by mutableStateOf(0); private set

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Callbacks and profile are attached before the service is published, so the UI never
            // sees a bound service without them.
            val s = (binder as AdvertiserService.LocalBinder).service
            s.onState = { status = it }
            s.onRelayState = { relayState = it }
            s.onRelayAuthExpired = { relayAuthExpired++ }
            s.profile = selected
            service = s
        }
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    /**
     * Re-checks every required permission instead of reading the result map, so a partial grant
     * leaves hasPerm false.
     */
    val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPerm = allGranted()
    }

    // Bildirim izni (Android 13+); sonuç kullanılmıyor.
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    fun ensureNotifPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ekran açık kalsın
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // If the catalog fails to load, it becomes empty and selected stays null.
        catalog = try { DeviceCatalog.load(this) } catch (e: Exception) { emptyList() }
        selected = catalog.firstOrNull()
        hasPerm = allGranted()
        setContent { WellaroTouchTheme { AppContent() } }
    }

    /**
     * The service is bound only while visible, and BIND_AUTO_CREATE starts it if needed. Paired
     * with the unbind in onStop.
     */
    override fun onStart() { super.onStart(); bindService(Intent(this, AdvertiserService::class.java), conn, BIND_AUTO_CREATE) }
    /**
     * Permissions can change in system settings while paused, so they are re-read on return.
     */
    override fun onResume() { super.onResume(); hasPerm = allGranted() }
    /**
     * Any exception from unbind is ignored.
     */
    override fun onStop() { super.onStop(); try { unbindService(conn) } catch (e: Exception) {} }

    fun requiredPerms(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_ADVERTISE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }
    /**
     * Below Android 12 the list is empty, so this returns true.
     */
    private fun allGranted() = requiredPerms().all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

}
