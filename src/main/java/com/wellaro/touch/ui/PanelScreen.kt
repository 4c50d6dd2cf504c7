/*
 * Draws the home panel: a profile card with avatar and name, two equal count cards, and two
 * full-width buttons that lead to the devices and connections screens. Every value arrives as a
 * parameter and both buttons only call the given callbacks. The screen keeps no state beyond its
 * scroll position and does no navigation itself. Counts are shown as given, with no cap or
 * formatting.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

/** Ana panel: profil, bağlantı ve bekleyen istek sayıları, Cihazlar / Bağlantılar geçişleri. */
@Composable
fun PanelScreen(
    name: String,
    emoji: String,
    color: Int,
    connectionCount: Int,
    pendingCount: Int,
    onOpenDevices: () -> Unit,
    onOpenConnections: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // Sets instrument as the default font for all Text below; the name and count texts
        // override it with bricolage.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card(colors = CardDefaults.cardColors(containerColor = surfaceC)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The emoji and the color index are handed to AvatarBubble unchanged, with
                    // color passed as colorIdx, at size 56.
                    AvatarBubble(emoji = emoji, colorIdx = color, sizeDp = 56)
                    // A blank name shows "Tellavo", as on the settings card.
                    Text(if (name.isBlank()) "Tellavo" else name, color = textStrong, fontSize = 20.sp,
                        fontWeight = FontWeight.Bold, fontFamily = bricolage)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Pairs each count with its label, so both cards come from one loop in a fixed
                // order: connections first, then pending requests.
                for ((count, label) in listOf(connectionCount to "Bağlantı", pendingCount to "Bekleyen istek")) {
                    // weight(1f) on both cards splits the row width evenly between them, after the
                    // 14.dp gap.
                    Card(Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = surfaceC)) {
                        Column(Modifier.padding(16.dp)) {
                            // The count is printed as a plain number, so zero shows 0 and a large
                            // or negative value appears unchanged.
                            Text("$count", color = accent, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                                fontFamily = bricolage)
                            Text(label, color = textMuted, fontSize = 13.sp)
                        }
                    }
                }
            }
            // The filled accent button and the outlined button below share a 52.dp height and full
            // width, so they line up as a pair.
            Button(
                onClick = onOpenDevices,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
            ) { Text("Cihazlar", fontWeight = FontWeight.SemiBold) }
            // textC is set on the label itself, so it overrides the outlined button's default
            // content color.
            OutlinedButton(onClick = onOpenConnections, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("Bağlantılar", color = textC)
            }
        }
        }
    }
}
