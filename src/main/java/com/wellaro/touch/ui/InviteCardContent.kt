/*
 * Renders the invite card: with no invite it shows a single create button, otherwise the code with
 * copy and share actions, a live countdown to its expiry, a refresh button and a dismiss button.
 * The invite and busy flags come in as State objects, so reading their values here recomposes the
 * card whenever the view model changes them. The countdown is driven by a locally remembered clock
 * that a launched effect updates.
 */
package com.wellaro.touch.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellaro.touch.ConnectionsViewModel
import com.wellaro.touch.net.InviteResult
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textMuted

/**
 * Although called in a ColumnScope, it wraps everything in its own padded Column; clipboard and
 * context are used only inside click handlers.
 */
@Composable
internal fun ColumnScope.InviteCardContent(
    vm: ConnectionsViewModel,
    invite: State<InviteResult?>,
    busy: State<Boolean>,
    clipboard: ClipboardManager,
    context: Context,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionLabel("Davet oluştur")
        Text("Kodu karşı tarafa gönder. Kod 10 dakika geçerli.", color = textC, fontSize = 13.sp)
        val current = invite.value
        if (current == null) {
            // Create and refresh both call createInvite with the same argument, and both are
            // disabled while busy is true.
            Button(
                onClick = { vm.createInvite("partner") },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
            ) {
                InviteButtonContent(busy)(this)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                SelectionContainer(modifier = Modifier.weight(1f)) {
                    InviteCodeText(current)()
                }
                // Copy puts only the bare code on the clipboard, while share sends it inside a
                // longer message.
                IconButton(onClick = {
                    clipboard.setText(AnnotatedString(current.code))
                    Toast.makeText(context, "Kod kopyalandı", Toast.LENGTH_SHORT).show()
                }) {
                    InviteCopyIcon()
                }
                IconButton(onClick = { shareInvite(context, "Wellaro Touch kodu: ${current.code}", false) }) {
                    InviteShareIcon()
                }
            }

            // remember keeps the clock across recompositions, so each write to nowMs recomputes
            // secondsLeft below and redraws the status.
            val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
            // Keyed on the code, so a refreshed invite cancels and restarts the ticker, while
            // recompositions with the same code leave it running.
            LaunchedEffect(current.code) { runNowTicker(nowMs) }
            val expiresAt = current.expiresAt
            // Remaining seconds, never negative; zero when the invite carries no expiry time.
            val secondsLeft = if (expiresAt > 0L) ((expiresAt - nowMs.value) / 1_000).coerceAtLeast(0L) else 0L
            // Only a positive expiresAt can expire; integer division truncates, so 999 ms left
            // already gives 0 seconds and the expired state.
            val expired = expiresAt > 0L && secondsLeft <= 0L
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val status = when {
                    expiresAt <= 0L -> "Kod 10 dakika geçerli"
                    // For example, 125 seconds left gives 125 / 60 = 2 and 125 % 60 = 5, shown as
                    // "2:05 geçerli".
                    secondsLeft > 0L -> "%d:%02d geçerli".format(secondsLeft / 60, secondsLeft % 60)
                    else -> "Süresi doldu"
                }
                // The status turns to the danger colour only once a real expiry time has passed.
                Text(status, color = if (expired) danger else textMuted, fontSize = 12.sp)
                TextButton(onClick = { vm.createInvite("partner") }, enabled = !busy.value) { InviteRefreshLabel() }
            }
            TextButton(onClick = vm::dismissInvite) { InviteDismissLabel() }
        }
    }
}

/**
 * Each of these small composables holds one icon or label, so the call sites above stay short.
 */
@Composable
private fun InviteCopyIcon() = Icon(Icons.Filled.ContentCopy, contentDescription = "Kopyala", tint = textMuted)

@Composable
private fun InviteShareIcon() = Icon(Icons.Filled.Share, contentDescription = "Paylaş", tint = textMuted)

@Composable
private fun InviteRefreshLabel() = Text("Yenile", color = accent)

@Composable
private fun InviteDismissLabel() = Text("Kapat", color = textMuted)
