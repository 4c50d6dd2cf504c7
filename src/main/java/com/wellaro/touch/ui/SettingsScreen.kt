/*
 * Renders the settings screen. SettingsScreen keeps six remembered flags that decide which dialogs
 * are open, and passes them with the caller's data and callbacks to SettingsScreenContent. It then
 * draws every dialog whose flag is true. Each dialog clears its own flag through onDismiss, and
 * the values a user picks go back out through the caller's callbacks. SettingsGroup, SettingRow
 * and Divider are shared layout pieces, and NameEditDialog and InfoDialog are dialogs used only
 * here.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.net.RelayState
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

/**
 * All data and callbacks belong to the caller, and this function owns only the open or closed
 * state of its dialogs. The flags are held with remember, so they survive recomposition but go
 * back to false once the screen leaves composition.
 */
@Composable
fun SettingsScreen(
  email: String,
  displayName: String,
  avatarEmoji: String,
  avatarIndex: Int,
  hasPermission: Boolean,
  relayState: RelayState,
  appVersion: String,
  lockEnabled: Boolean,
  onEditName: (String) -> Unit,
  onPickAvatar: (String, Int) -> Unit,
  onRequestPermission: () -> Unit,
  onCheckUpdate: () -> Unit,
  onSetPin: (String) -> Unit,
  onDisableLock: (String, (Boolean) -> Unit) -> Unit,
  onLogout: () -> Unit
) {
  // Every flag starts false, so no dialog shows on first composition. Each flag is checked in its
  // own if block below, so if more than one is true, each of those dialogs is composed.
  val showAvatarPicker = remember { mutableStateOf(false) }
  val showNameDialog = remember { mutableStateOf(false) }
  val showAbout = remember { mutableStateOf(false) }
  val showPrivacy = remember { mutableStateOf(false) }
  val showSetPinDialog = remember { mutableStateOf(false) }
  val showDisableLockDialog = remember { mutableStateOf(false) }

  Surface(Modifier.fillMaxSize(), color = bg) {
        // The arguments are positional, so their order must match the parameter order of
        // SettingsScreenContent. The MutableState holders are passed rather than their values, so
        // the flags can be switched on from inside that content.
        SettingsScreenContent(
            onLogout,
            appVersion,
            avatarEmoji,
            avatarIndex,
            showAvatarPicker,
            displayName,
            email,
            showNameDialog,
            hasPermission,
            onRequestPermission,
            relayState,
            lockEnabled,
            showDisableLockDialog,
            showSetPinDialog,
            onCheckUpdate,
            showPrivacy,
            showAbout
        ).Content()
  }

  // onPick only forwards the choice to the caller and does not clear showAvatarPicker. The picker
  // closes only through its onDismiss.
  if (showAvatarPicker.value) {
    AvatarPickerDialog(
      currentEmoji = avatarEmoji,
      currentColorIdx = avatarIndex,
      onPick = { e, i -> onPickAvatar(e, i) },
      onDismiss = { showAvatarPicker.value = false }
    )
  }
  // When Save is pressed, NameEditDialog calls onSave and then onDismiss, so the flag is cleared
  // after the new name is reported.
  if (showNameDialog.value) {
    NameEditDialog(
      initialName = displayName,
      onSave = { onEditName(it) },
      onDismiss = { showNameDialog.value = false }
    )
  }
  if (showPrivacy.value) {
    InfoDialog(
      title = "Gizlilik",
      body = "Wellaro Touch, kontrolü uçtan uca cihazına yakın yayınla yapar. Komut " +
        "çerçeveleri sunucuda saklanmaz. E-postan yalnızca hesap doğrulaması için " +
        "kullanılır. Sohbet medyası kısa süre sonra otomatik silinir.",
      onDismiss = { showPrivacy.value = false }
    )
  }
  // The body is built on each composition, so it always shows the current appVersion.
  if (showAbout.value) {
    InfoDialog(
      title = "Hakkında",
      body = "Wellaro Touch $appVersion\n\n" +
        "Bu cihaz tek yönlü Bluetooth yayınıyla sürülür; şarj durumunu telefona " +
        "bildiremez. Şarj seviyesini cihazın kendi LED'inden kontrol et.\n\n" +
        "Ücretsiz, reklamsız.",
      onDismiss = { showAbout.value = false }
    )
  }
  if (showSetPinDialog.value) {
    SetPinDialog(
      onDone = { onSetPin(it) },
      onDismiss = { showSetPinDialog.value = false }
    )
  }
  // onDisableLock is passed through unchanged. The dialog gives it the entered PIN and a callback,
  // and the Boolean result is reported through that callback.
  if (showDisableLockDialog.value) {
    DisablePinDialog(
      onVerify = onDisableLock,
      onDismiss = { showDisableLockDialog.value = false }
    )
  }
}

// ────────── Building blocks ──────────

@Composable
internal fun SettingsGroup(content: @Composable () -> Unit) {
  Card(
    colors = CardDefaults.cardColors(containerColor = surfaceC),
  ) {
    Column(
      Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp),
      content = { content() }
    )
  }
}

@Composable
internal fun SettingRow(
  title: String,
  subtitle: String?,
  onClick: (() -> Unit)?
) {
  // The clickable modifier is added only when onClick is not null, so rows without a handler take
  // no clicks. The padding is applied after it, so the whole padded area responds to taps.
  val mod = Modifier
    .fillMaxWidth()
    .let { if (onClick != null) it.clickable { onClick() } else it }
  Row(
    mod.padding(horizontal = 16.dp, vertical = 14.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(title, color = textStrong, fontSize = 15.sp)
    // A null subtitle leaves the title on its own. When a subtitle is present, SpaceBetween pushes
    // it to the right edge.
    if (subtitle != null) {
      Text(subtitle, color = textMuted, fontSize = 13.sp)
    }
  }
}

@Composable
internal fun Divider() {
  Row(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp)
      .height(1.dp)
  ) {
    // Draws a 1dp line at 15% of the muted text colour. The outer Row's 16dp horizontal padding
    // keeps it inset from the card edges.
    Surface(
      Modifier
        .fillMaxWidth()
        .height(1.dp),
      color = textMuted.copy(alpha = 0.15f),
      content = {}
    )
  }
}

@Composable
private fun NameEditDialog(
  initialName: String,
  onSave: (String) -> Unit,
  onDismiss: () -> Unit
) {
  // initialName is read only when the dialog first enters composition. Because the dialog leaves
  // composition when it closes, reopening it reads the current displayName again.
  var name by remember { mutableStateOf(initialName) }
  // A blank entry such as "   " closes the dialog without calling onSave. An entry of "  Ali " is
  // saved as "Ali". Input is cut to 40 characters as it is typed, before trimming, so a saved name
  // is at most 40 characters long.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      Button(
        onClick = {
          if (name.isNotBlank()) onSave(name.trim())
          onDismiss()
        },
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent)
      ) { Text("Kaydet") }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Vazgeç") } },
    title = { Text("Adını değiştir", color = textStrong) },
    text = {
      OutlinedTextField(
        value = name,
        onValueChange = { name = it.take(40) },
        label = { Text("Ad") },
        singleLine = true,
      )
    },
    containerColor = surfaceC
  )
}

@Composable
private fun InfoDialog(title: String, body: String, onDismiss: () -> Unit) {
  // The single Tamam button and a tap outside both call onDismiss, so the only way out clears the
  // caller's flag.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text("Tamam") } },
    title = { Text(title, color = textStrong, fontFamily = bricolage, fontWeight = FontWeight.Bold) },
    text = { Text(body, color = textC, fontSize = 14.sp) },
    containerColor = surfaceC
  )
}
