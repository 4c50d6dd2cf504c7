/*
 * Draws the device control screen as one scrolling column whose contents come entirely from
 * constructor values. The class keeps no state of its own, so a caller builds it with the current
 * profile, status and permission flag, then invokes it during composition. User actions leave only
 * through callbacks. Intensity steps and preset commands pass a name and hex pair to onCommand,
 * custom patterns go to onPattern, and the stop and permission buttons call their own lambdas.
 * Each profile section appears only when a profile exists and that section's list is non-empty.
 */
package com.wellaro.touch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellaro.touch.ble.CustomPattern
import com.wellaro.touch.ble.DeviceProfile
import com.wellaro.touch.ui.BackHeader
import com.wellaro.touch.ui.CommandGrid
import com.wellaro.touch.ui.IntensitySlider
import com.wellaro.touch.ui.PatternCards
import com.wellaro.touch.ui.SectionLabel
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textMuted

/**
 * Kontrol ekranının kaydırılabilir gövdesi: başlık, durum metni, izin kartı
 * (izin yoksa), profil kartı, yoğunluk / desen bölümleri ve durdurma düğmesi.
 */
internal class ControlScreenBody(
    private val profile: DeviceProfile?,
    private val onBack: () -> Unit,
    private val status: String,
    private val hasPermission: Boolean,
    private val onCommand: (String, String) -> Unit,
    private val onPattern: (CustomPattern) -> Unit,
    private val onStop: () -> Unit,
    private val onRequestPermission: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Scroll is applied before padding, so the padding becomes part of the scrolled content.
        // The spacedBy gap only sits between children that are actually emitted, so hidden
        // sections leave no empty slots.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BackHeader(profile?.ad ?: "Kontrol", onBack)
            Text(status, color = textMuted, fontSize = 13.sp)
            // The button only calls onRequestPermission. The card disappears only after the caller
            // rebuilds this body with hasPermission set to true.
            if (!hasPermission) {
                Card(colors = CardDefaults.cardColors(containerColor = surfaceC)) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Bluetooth izni gerekli", color = textMuted)
                        Button(onClick = onRequestPermission) {
                            Text("İzin ver")
                        }
                    }
                }
            }
            Card(colors = CardDefaults.cardColors(containerColor = surfaceC)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Both this card and the header fall back to fixed text when profile is null,
                    // so the screen still renders with no device chosen.
                    Text(profile?.ad ?: "Cihaz seçilmedi")
                }
            }
            // profile is a private val, so Kotlin smart-casts it to non-null inside this block.
            if (profile != null) {
                if (profile.yogunluk.isNotEmpty()) {
                    // The slider's first lambda argument is ignored. Only the chosen item's ad and
                    // hex are forwarded, in that order, which is the same shape the preset grid
                    // below uses.
                    IntensitySlider(profile.yogunluk) { _, c -> onCommand(c.ad, c.hex) }
                }
                if (profile.ozelDesenler.isNotEmpty()) {
                    SectionLabel("Desenler")
                    // Custom patterns reach onPattern as whole objects rather than as name and hex
                    // strings.
                    PatternCards(profile.ozelDesenler) { _, p -> onPattern(p) }
                }
                if (profile.hazirDesenler.isNotEmpty()) {
                    SectionLabel("Hazır desenler")
                    CommandGrid(profile.hazirDesenler) { _, c -> onCommand(c.ad, c.hex) }
                }
            }
            // The column spacing applies on both sides of this spacer, so the stop button sits 14
            // + 4 + 14 = 32.dp below the previous item.
            Spacer(Modifier.height(4.dp))
            // This button is always present, even with no profile or permission, so onStop can be
            // called in any of those states.
            Button(
                onClick = onStop,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = danger,
                    contentColor = Color(0xFF2A0410),
                ),
            ) {
                Text("Durdur")
            }
        }
    }
}
