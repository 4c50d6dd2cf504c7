/*
 * Builds the Compose screens and dialogs for a remote-control session between two phones: the
 * controller's command screen, the receiver's session screen, a consent dialog for an incoming
 * request, and a waiting dialog for the sender. Every button and command hands its action back to
 * the caller through lambda parameters. Because of that, the caller decides which screen or dialog
 * is visible and what each action does. RemoteControlScreen turns the entries of a DeviceProfile
 * into calls of onFrame with a category key and an index, or of onPattern with an index alone.
 * Both session screens set a default font for their text and switch headings to a second font.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

/**
 * Uzaktan-KONTROL gönderici ekranı: kontrolörün elindeki telefon. Alıcının
 * cihaz profilindeki komut listesini gösterir; her dokunuş [onFrame] ya da
 * [onPattern] ile iletilir. Altta her zaman [onStop] (DUR) butonu var.
 */
@Composable
fun RemoteControlScreen(
    peerName: String,
    deviceName: String,
    profile: com.wellaro.touch.ble.DeviceProfile?,
    onFrame: (category: String, index: Int) -> Unit,
    onPattern: (index: Int) -> Unit,
    onStop: () -> Unit,
    onEnd: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // Providing instrument through LocalTextStyle makes it the default font for every Text
        // below that does not set its own fontFamily. Headings pass bricolage explicitly to
        // override it.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
        // verticalScroll comes before the padding modifiers, so the padding is inside the
        // scrollable content and moves with it. The column can then hold profiles with more
        // commands than fit on screen.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("Uzaktan kontrol", color = textStrong, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold, fontFamily = bricolage)
                    // ifBlank replaces an empty or whitespace-only peer name. For example,
                    // peerName "  " with deviceName "X" renders as "Kişi · X".
                    Text("${peerName.ifBlank { "Kişi" }} · $deviceName", color = accent, fontSize = 13.sp)
                }
                // Disconnect is wired straight to onEnd and sits next to the title, apart from the
                // stop button at the bottom.
                TextButton(onClick = onEnd) { Text("Bağlantı kes", color = textMuted, fontSize = 12.sp) }
            }

            // With a null profile only the error text is shown. The DUR button below sits outside
            // this if/else, so stop stays available even without a profile.
            if (profile == null) {
                Text("Cihaz profili bulunamadı.", color = danger, fontSize = 13.sp)
            } else {
                // Each section is drawn only when its list is non-empty, so a profile with empty
                // lists shows no command sections at all. The slider callback ignores its second
                // argument and forwards only the index under the category key "yogunluk".
                if (profile.yogunluk.isNotEmpty()) {
                    IntensitySlider(profile.yogunluk) { i, _ -> onFrame("yogunluk", i) }
                }
                // Custom patterns go to onPattern with just the index, without a category key. The
                // ready-made patterns instead go through onFrame.
                if (profile.ozelDesenler.isNotEmpty()) {
                    SectionLabel("Desenler")
                    PatternCards(profile.ozelDesenler) { i, _ -> onPattern(i) }
                }
                if (profile.hazirDesenler.isNotEmpty()) {
                    SectionLabel("Hazır desenler")
                    // The category string passed to onFrame is the same text as the profile
                    // property it came from, "hazirDesenler". The receiving side can therefore
                    // tell which list the index refers to.
                    CommandGrid(profile.hazirDesenler) { i, _ -> onFrame("hazirDesenler", i) }
                }
            }
            Spacer(Modifier.height(4.dp))
            // Stop fills the width at 56 dp and uses the danger color. It is placed after the
            // profile branch so it renders in every profile case.
            Button(
                onClick = onStop,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = danger, contentColor = Color(0xFF2A0410)),
            ) { Text("DUR", fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp) }
        }
        }
    }
}

/**
 * Alıcı ekranı: cihazı uzaktan kontrol edilirken gösterilir. BU ekranın
 * [onStop]'u alıcının YEREL acil durdurma düğmesidir.
 */
@Composable
fun ReceiverSessionScreen(
    controllerName: String,
    deviceName: String,
    hasPermission: Boolean,
    onStop: () -> Unit,
    onDisconnect: () -> Unit,
    onRequestPermission: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // The same default-font setup as the controller screen. Only the "KONTROL EDİLİYORSUN"
        // heading switches to bricolage.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = surfaceC),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("KONTROL EDİLİYORSUN", color = accent, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, fontFamily = bricolage, textAlign = TextAlign.Center)
                    // A blank controller name falls back to "Bir kişi", so the sentence still
                    // reads correctly when the name is missing.
                    Text("${controllerName.ifBlank { "Bir kişi" }} şu an cihazını kontrol ediyor",
                        color = textC, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Text("Cihaz: $deviceName", color = textMuted, fontSize = 12.sp)
                }
            }
            // The permission card appears only while hasPermission is false. The screen itself
            // never requests the permission; it only calls onRequestPermission, and the caller
            // must pass the new flag back in.
            if (!hasPermission) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = surfaceC),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Bluetooth izni yok — izin vermeden kontrol cihazı süremez.",
                            color = danger, fontSize = 13.sp, textAlign = TextAlign.Center)
                        Button(
                            onClick = onRequestPermission,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
                        ) { Text("İzin ver") }
                    }
                }
            }
            // This weighted spacer takes all leftover height in the fillMaxSize column. That
            // pushes the hint, the stop button and the disconnect button to the bottom of the
            // screen. The column has no verticalScroll, so its height is bounded and the weight
            // has space to fill.
            Spacer(Modifier.weight(1f))
            Text("DUR cihazı anında ve ağdan bağımsız durdurur.", color = textMuted,
                fontSize = 12.sp, textAlign = TextAlign.Center)
            // This is the receiver's own stop button, at 72 dp versus 56 dp on the controller
            // screen. It calls onStop directly, separately from onDisconnect.
            Button(
                onClick = onStop,
                modifier = Modifier.fillMaxWidth().height(72.dp),
                colors = ButtonDefaults.buttonColors(containerColor = danger, contentColor = Color(0xFF2A0410)),
            ) { Text("DUR", fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp) }
            OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("Bağlantıyı kes", color = textC)
            }
            Spacer(Modifier.height(8.dp))
        }
        }
    }
}

/** Gelen, ONAY bekleyen istek. Pencereyi kapatmak isteği reddeder. */
@Composable
fun ConsentDialog(
    controllerName: String,
    deviceName: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // onDismissRequest is set to onDecline. Pressing back or tapping outside the dialog therefore
    // declines the request, exactly like the Reddet button.
    AlertDialog(
        onDismissRequest = onDecline,
        confirmButton = {
            Button(
                onClick = onAccept,
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
            ) { Text("Kabul et") }
        },
        dismissButton = { TextButton(onClick = onDecline) { Text("Reddet") } },
        title = { Text("Uzaktan kontrol isteği", fontFamily = bricolage) },
        text = {
            Text(
                "${controllerName.ifBlank { "Bir kişi" }} cihazını ($deviceName) uzaktan kontrol etmek istiyor. " +
                    "Kabul edersen kontrolü başlatabilir; istediğin an DUR'a basıp bağlantıyı kesebilirsin.",
                color = textC,
                fontSize = 14.sp,
            )
        },
        containerColor = surfaceC,
    )
}

/**
 * Gönderici, alıcının onayını beklerken gösterilir; [onCancel] ile istek
 * iptal edilebilir.
 */
@Composable
fun PendingOutgoingDialog(
    receiverName: String,
    onCancel: () -> Unit,
) {
    // The caller keeps showing this dialog until it removes it from composition. The only exit it
    // offers is onCancel.
    AlertDialog(
        // Dışarı dokunarak kapatılamaz; yalnızca İptal ile çıkılır.
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onCancel) { Text("İptal") }
        },
        title = { Text("Onay bekleniyor", fontFamily = bricolage) },
        text = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No progress value is passed, so the spinner is indeterminate and keeps turning
                // until the dialog is removed.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
                // A blank receiver name falls back to "Karşı taraf" in the waiting message.
                Text(
                    "${receiverName.ifBlank { "Karşı taraf" }} isteği onaylasın bekliyoruz…",
                    color = textC,
                    fontSize = 14.sp,
                )
            }
        },
        containerColor = surfaceC,
    )
}
