/*
 * Hosts the app's screen and its link to the BLE AdvertiserService, keeping service, selected
 * profile, status text, permission flag and relay state as Compose state that the UI reads. The
 * service is bound in onStart and unbound in onStop; on connection its callbacks are pointed at
 * this activity's state fields, so service events become recompositions. The device catalog is
 * loaded once in onCreate and its first entry becomes the default selection. The composables below
 * cover the splash screen, the tab scaffold with panel, chat and settings, and the control screen
 * wrapper.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ble.CustomPattern
import com.wellaro.touch.net.Connection
import com.wellaro.touch.ui.SohbetScreen
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.accent

class MainActivity : ComponentActivity() {

    /**
     * Set by the service connection and cleared at the unbind, so null means no service is
     * currently bound.
     */
    var service: AdvertiserService? by mutableStateOf(null); private set
    /**
     * Plain field, not Compose state: it is set once in onCreate, so the UI does not recompose on
     * later changes.
     */
    var catalog: List<DeviceProfile> = emptyList(); private set
    /**
     * Handed to the service only when it connects (onServiceConnected); this class does not push
     * later changes to the service.
     */
    var selected: DeviceProfile? by mutableStateOf(null)
    /**
     * Starts as the ready text and is replaced by every onState report from the service.
     */
    var status by mutableStateOf("Hazır"); private set
    /**
     * Refreshed in onCreate, on every onResume and after each permission request result.
     */
    var hasPerm by mutableStateOf(false); private set
    // Relay (internet) köprüsü durumu.
    var relayState: RelayState by mutableStateOf(RelayState.Disconnected); private set
    // Relay oturum süresi doldu sayacı; servis her bildirdiğinde bir artar.
    var relayAuthExpired by mutableStateOf(0); private set

    /**
     * Same-process binding: the binder is the service's LocalBinder, so the service object is used
     * directly rather than through IPC.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as AdvertiserService.LocalBinder).service
            // The callbacks and profile are set before service is published, so once service is
            // non-null its reports already reach this activity.
            s.onState = { status = it }
            s.onRelayState = { relayState = it }
            s.onRelayAuthExpired = { relayAuthExpired++ }
            s.profile = selected
            service = s
        }
        // Called when the service's process goes away; the binding itself stays until onStop
        // unbinds it.
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    /**
     * The result map is ignored; all required permissions are checked again, so a partial grant
     * still leaves hasPerm false.
     */
    val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPerm = allGranted()
    }

    // Bildirim izni (Android 13+); sonuç kullanılmıyor.
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Does nothing below API 33 or when the permission is already granted.
     */
    fun ensureNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ekran açık kalsın
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Any load failure leaves an empty catalog, so selected below becomes null.
        catalog = try { DeviceCatalog.load(this) } catch (e: Exception) { emptyList() }
        selected = catalog.firstOrNull()
        hasPerm = allGranted()
        // MainActivityContent is built with this activity and then invoked as the themed content.
        setContent { WellaroTouchTheme { MainActivityContent(this)() } }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; this bind is paired with the
     * unbind in onStop.
     */
    override fun onStart() { super.onStart(); bindService(Intent(this, AdvertiserService::class.java), conn, BIND_AUTO_CREATE) }
    /**
     * Picks up permissions the user may have changed in system settings while the app was in the
     * background.
     */
    override fun onResume() { super.onResume(); hasPerm = allGranted() }
    /**
     * Any exception from unbind is ignored; the service counts as unbound either way.
     */
    override fun onStop() { super.onStop(); try { unbindService(conn) } catch (e: Exception) {}; service = null }

    /**
     * API-dependent list, for example API 30 gives an empty list, API 31 or 32 gives
     * BLUETOOTH_ADVERTISE, and API 33 and up adds POST_NOTIFICATIONS.
     */
    fun requiredPerms(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_ADVERTISE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }
    /**
     * all on an empty list is true, so devices below API 31 always count as granted.
     */
    private fun allGranted() = requiredPerms().all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

}

/**
 * Full-screen background with the "touch" wordmark in the accent colour.
 */
@Composable
internal fun SplashScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        Text("touch", modifier = Modifier.padding(24.dp), color = accent,
            style = MaterialTheme.typography.headlineMedium.copy(letterSpacing = 4.sp, fontWeight = FontWeight.Light))
    }
}

/**
 * Bottom-bar scaffold; the caller owns selectedTab and updates it through onSelectTab.
 */
@Composable
internal fun MainTabs(
    selectedTab: Int, onSelectTab: (Int) -> Unit,
    connVm: ConnectionsViewModel,
    chatVm: ChatViewModel, onAddConnection: () -> Unit,
    onOpenThread: (Connection) -> Unit,
    panel: @Composable () -> Unit, settings: @Composable () -> Unit,
) {
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = surfaceC) {
                // One item per tab: panel, chat, settings. The colours go through a lambda: the
                // object's own invoke has no bridge for the function type.
                MainTabItems(selectedTab, onSelectTab, { MainTabsNavColors() })(this)
            }
        },
        containerColor = bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // Indices match the bar's three tabs (0..2); any value other than 0 or 1, including
            // out-of-range ones, shows settings.
            when (selectedTab) {
                0 -> panel()
                // The chat tab gets both view models plus the callbacks for adding a connection
                // and opening a thread.
                1 -> SohbetScreen(
                    connVm = connVm, chatVm = chatVm,
                    onAddConnection = onAddConnection, onOpenThread = onOpenThread
                )
                else -> settings()
            }
        }
    }
}

/**
 * Wraps the control body in a full-screen surface and makes the instrument font the default text
 * style for everything inside it.
 */
@Composable
internal fun ControlScreen(
    profile: DeviceProfile?, status: String,
    hasPermission: Boolean, onRequestPermission: () -> Unit,
    onCommand: (String, String) -> Unit, onPattern: (CustomPattern) -> Unit,
    onStop: () -> Unit, onBack: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
            // The body object is built with the profile, status, permission flag and callbacks,
            // then invoked in place.
            ControlScreenBody(profile, onBack, status, hasPermission, onCommand, onPattern, onStop, onRequestPermission)()
        }
    }
}
