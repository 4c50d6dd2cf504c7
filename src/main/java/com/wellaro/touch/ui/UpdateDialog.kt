/*
 * Shows a modal prompt that announces a new release with optional notes and two actions. The
 * caller owns every value: it supplies the busy flag and reacts to onUpdate and onLater. When busy
 * is true, the dialog locks into a progress state. In that state the confirm button is disabled,
 * the later button is removed and outside or back dismissal does nothing. The dialog stays up
 * until the caller clears busy or stops composing it.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textMuted

@Composable
fun UpdateDialog(
    versionName: String,
    notes: String,
    busy: Boolean,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // İndirme sürerken kapatma engellenir.
    val dismiss = remember(busy, onLater) { { if (!busy) onLater() } }
    // dismiss is remembered with busy and onLater as keys, so it is rebuilt whenever either
    // changes. Without those keys it would keep the busy value captured at first composition.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Yeni sürüm var", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Wellaro Touch $versionName yayınlandı.",
                    color = textC,
                    fontSize = 14.sp,
                )
                // Empty or whitespace-only notes are skipped entirely, so no blank line and no
                // extra spacedBy gap appear.
                if (notes.isNotBlank()) {
                    Text(notes, color = textMuted, fontSize = 13.sp)
                }
                // The spinner row is the only feedback while busy, since both actions are locked
                // then.
                if (busy) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = accent,
                        )
                        Text("İndiriliyor…", color = textMuted, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdate,
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = onAccent,
                ),
            ) {
                Text("Güncelle", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            if (!busy) {
                // Calls onLater directly rather than through dismiss. No busy check is needed
                // because this button is only composed when busy is false.
                TextButton(onClick = onLater) {
                    Text("Sonra", color = textMuted)
                }
            }
        },
        containerColor = surfaceC,
    )
}
