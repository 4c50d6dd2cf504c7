/*
 * Draws a scrollable list of device profiles from the catalog, each as a tappable card, under a
 * back header and an optional Bluetooth permission prompt. The screen holds no selection state of
 * its own: a tap only hands the profile to onSelect, and the highlighted card changes only when
 * the caller passes a new selectedId. The permission card and the catalog are independent, so
 * profiles are listed and tappable even while hasPerm is false.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ble.DeviceProfile
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

/** Cihaz listesi: katalogdaki her profil bir kart; dokunmak onu seçer. */
@Composable
fun DevicesScreen(
    catalog: List<DeviceProfile>,
    selectedId: String?,
    hasPerm: Boolean,
    onSelect: (DeviceProfile) -> Unit,
    onRequestPermission: () -> Unit,
    onBack: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // Every Text below defaults to the instrument font through LocalTextStyle; a Text that
        // passes its own fontFamily overrides it.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BackHeader("Cihazlar", onBack)
            // The prompt only calls onRequestPermission; it goes away once the caller recomposes
            // this screen with hasPerm true.
            if (!hasPerm) {
                Card(colors = CardDefaults.cardColors(containerColor = surfaceC)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Bluetooth izni gerekli", color = textMuted)
                        Button(
                            onClick = onRequestPermission,
                            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
                        ) { Text("İzin ver") }
                    }
                }
            }
            // An empty catalog shows this line, and the loop below then draws nothing.
            if (catalog.isEmpty()) {
                Text("Cihaz listesi boş.", color = textMuted, fontSize = 13.sp)
            }
            for (p in catalog) {
                // Each profile whose id equals selectedId is marked, so duplicate ids would mark
                // several cards, and a selectedId that matches no profile marks none.
                val selected = p.id == selectedId
                // Only the selected card gets the 1.dp accent border; the others pass null and
                // draw none.
                Card(
                    onClick = { onSelect(p) },
                    colors = CardDefaults.cardColors(containerColor = surfaceC),
                    border = if (selected) BorderStroke(1.dp, accent) else null,
                ) {
                    // SpaceBetween keeps the name at the start and pushes the Seçili tag to the
                    // far end of the card.
                    Row(
                        Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(p.ad, color = textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        if (selected) Text("Seçili", color = accent, fontSize = 12.sp)
                    }
                }
            }
        }
        }
    }
}
