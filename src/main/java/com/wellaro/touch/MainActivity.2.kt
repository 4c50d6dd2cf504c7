package com.wellaro.touch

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
import com.wellaro.touch.ble.DeviceProfile
import com.wellaro.touch.net.Connection
import com.wellaro.touch.ui.SohbetScreen
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.ember
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.surfaceC

@Composable
private fun SplashScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        Text("touch", modifier = Modifier.padding(24.dp), color = ember,
            style = MaterialTheme.typography.headlineMedium.copy(letterSpacing = 4.sp, fontWeight = FontWeight.Light))
    }
}

@Composable
private fun MainTabs(
    selectedTab: Int, onSelectTab: (Int) -> Unit,
    connVm: ConnectionsViewModel,
    chatVm: ChatViewModel, onAddConnection: () -> Unit,
    onOpenThread: (Connection) -> Unit,
    panel: @Composable () -> Unit, settings: @Composable () -> Unit,
) {
    // NavigationBarItemDefaults.colors() is itself composable, so it is wrapped in a lambda and
    // called inside each item's composition rather than built once up front.
    val navColors: @Composable () -> NavigationBarItemColors = { NavigationBarItemDefaults.colors() }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = surfaceC) {
                // One item per tab: panel, chat, settings
                for (tab in 0..2) {
                    // Selection is hoisted: clicking only reports the index, and the highlight
                    // moves only once the caller passes back a new selectedTab.
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { onSelectTab(tab) },
                        icon = {},
                        colors = navColors(),
                    )
                }
            }
        },
        containerColor = bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // Indices match the bar's 0..2 loop; any value other than 0 or 1, including
            // out-of-range ones, shows settings.
            when (selectedTab) {
                0 -> panel()
                1 -> SohbetScreen(
                    connVm = connVm, chatVm = chatVm,
                    onAddConnection = onAddConnection, onOpenThread = onOpenThread
                )
                else -> settings()
            }
        }
    }
}

@Composable
private fun ControlScreen(
    profile: DeviceProfile, status: String,
    hasPermission: Boolean, onRequestPermission: () -> Unit,
    onCommand: (String, String) -> Unit, onPattern: (CustomPattern) -> Unit,
    onStop: () -> Unit, onBack: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // Copying the current style swaps only the font family, so size, colour and weight still
        // come from the surrounding theme.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
        }
    }
}
