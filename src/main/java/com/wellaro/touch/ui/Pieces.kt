/*
 * Holds small composables shared across screens: headers and section labels, a stepped intensity
 * slider, pattern cards, a two-column command grid, the invite button content, and a sender that
 * shares an invite code. Each picker reports a choice through a callback with the item's index in
 * the list it was given, so callers can map the choice back to that list. Only the slider keeps
 * state: its position is remembered per levels list.
 */
package com.wellaro.touch.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.SettingsRemote
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ble.CustomPattern
import com.wellaro.touch.ble.NamedCommand
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceAlt
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong
import kotlin.math.roundToInt

/** Uzaktan kontrol isteği simgesi (bağlantı satırı). */
internal val RemoteIcon: ImageVector get() = Icons.Rounded.SettingsRemote

/** Geri düğmesi + başlık. */
@Composable
internal fun BackHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing back.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = textMuted)
        }
        Text(title, color = textStrong, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = bricolage)
    }
}

/** Küçük bölüm başlığı. */
@Composable
internal fun SectionLabel(text: String) {
    Text(text, color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

/** Başlıklı bölüm: etiket ve altında içerik. */
@Composable
internal fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // content runs in this Column's scope, so its children stack under the label with the same
    // 8.dp spacing.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(title)
        content()
    }
}

/**
 * Yoğunluk kaydırıcısı: her adım bir seviye. Kullanıcı parmağını kaldırınca, bıraktığı
 * seviye [onLevel] ile gönderilir.
 */
@Composable
internal fun IntensitySlider(levels: List<NamedCommand>, onLevel: (Int, NamedCommand) -> Unit) {
    // Keyed on levels, so a new list resets the slider to its first level, while recompositions
    // with the same list keep the position.
    var pos by remember(levels) { mutableFloatStateOf(0f) }
    // A single level still gets a 0..1 track; the index is clamped to the list. Read at call time:
    // onValueChangeFinished may follow onValueChange before a recomposition (tap, SetProgress).
    fun index() = pos.roundToInt().coerceIn(0, levels.lastIndex)
    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            SectionLabel("Yoğunluk")
            // The label follows the thumb while dragging, because pos changes on every move;
            // onLevel fires only when the drag ends.
            Text(levels[index()].ad, color = accent, fontSize = 13.sp)
        }
        // For n levels the range is 0..n-1 with n-2 inner steps, which gives n stops: with 5
        // levels the range is 0..4, steps is 3, and the stops are 0, 1, 2, 3 and 4. Two levels
        // give range 0..1 and no steps, so the thumb moves freely and rounding picks the level.
        Slider(
            value = pos,
            onValueChange = { pos = it },
            onValueChangeFinished = { index().let { onLevel(it, levels[it]) } },
            steps = (levels.size - 2).coerceAtLeast(0),
            valueRange = 0f..levels.lastIndex.coerceAtLeast(1).toFloat(),
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
        )
    }
}

/** Özel desen kartları; dokunulan desen sırasıyla birlikte [onPick]'e gider. */
@Composable
internal fun PatternCards(patterns: List<CustomPattern>, onPick: (Int, CustomPattern) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // i is forEachIndexed's position, so onPick gets the pattern's index in patterns; the
        // second text line counts p.adimlar.
        patterns.forEachIndexed { i, p ->
            Card(
                onClick = { onPick(i, p) },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = surfaceC),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(p.ad, color = textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("${p.adimlar.size} adım", color = textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/** İki sütunlu komut düğmeleri. */
@Composable
internal fun CommandGrid(commands: List<NamedCommand>, onPick: (Int, NamedCommand) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // withIndex runs before chunked(2), so i stays the position in the whole list rather than
        // in the row: five commands give rows (0, 1), (2, 3) and (4).
        commands.withIndex().chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((i, c) in row) {
                    // weight(1f) gives each button an equal share of the row width.
                    Button(
                        onClick = { onPick(i, c) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = surfaceAlt, contentColor = textC),
                    ) { Text(c.ad, fontSize = 13.sp) }
                }
                // An odd last row keeps its button at half width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Davet / katıl düğmesinin içeriği: meşgulken gösterge, değilse etiket.
 * [create] davet oluşturma düğmesinde, henüz davet yokken true'dur.
 */
@Composable
internal fun ButtonContent(busy: Boolean, create: Boolean) {
    // While busy, create is ignored and the 18.dp spinner takes the label's place, drawn in
    // onAccent to match the accent button.
    if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = onAccent, strokeWidth = 2.dp)
    else Text(if (create) "Davet oluştur" else "Bağlan", fontWeight = FontWeight.SemiBold)
}

/** Davet kodunu WhatsApp ile gönderir; WhatsApp yoksa false döner. */
internal class WhatsAppInviteSender(private val context: Context, private val code: String) {
    /**
     * Returns shareInvite's result, with the code placed in a fixed message text and whatsappOnly
     * set to true.
     */
    operator fun invoke(): Boolean = shareInvite(context, "Wellaro Touch kodu: $code", whatsappOnly = true)
}
