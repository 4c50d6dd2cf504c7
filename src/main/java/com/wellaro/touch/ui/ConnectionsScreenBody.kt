/*
 * Draws the connections screen from the state holders and callbacks passed to its constructor.
 * Reading each `State.value` during composition makes the body recompose when that state changes.
 * The only values it writes are `showCreate` (to open the invite cards) and `codeInput` (as the
 * user types). Invite, refresh and redeem actions go to the view model, and back navigation and
 * control requests go to the supplied callbacks. The `message` and `loadFailed` states show the
 * outcome of those actions.
 */
package com.wellaro.touch.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ConnectionsViewModel
import com.wellaro.touch.UiMsg
import com.wellaro.touch.net.Connection
import com.wellaro.touch.net.InviteResult
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.success
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

// Scrollable body of the connections screen.
internal class ConnectionsScreenBody(private val onBack: (() -> Unit)?, private val showCreate: MutableState<Boolean>, private val connections: State<List<Connection>>, private val vm: ConnectionsViewModel, private val invite: State<InviteResult?>, private val busy: State<Boolean>, private val clipboard: ClipboardManager, private val context: Context, private val codeInput: MutableState<String>, private val message: State<UiMsg?>, private val loadFailed: State<Boolean>, private val onRequestControl: (String) -> Unit, private val nicknames: State<Map<String, String>>) {
  @Composable
  operator fun invoke() {
    // `verticalScroll` comes before the paddings, so the padding sits inside the scrolled content
    // and scrolls with it.
    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp)
        .padding(top = 24.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
      // A non-null back callback gets a header with back navigation; without one, only the plain
      // title text is shown.
      if (onBack != null) {
        BackHeader("Bağlantılar", onBack)
      } else {
        Text("Bağlantılar", color = textStrong, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            fontFamily = bricolage)
      }

      // This condition is the opposite of the one that shows the invite cards, so exactly one of
      // them shows. For example, with two connections and `showCreate` false, only this button
      // appears. Tapping it sets `showCreate` to true, which hides the button and shows the cards.
      // Nothing in this body sets `showCreate` back to false.
      if (!showCreate.value && connections.value.isNotEmpty()) {
        Button(onClick = { showCreate.value = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent)) {
          Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(6.dp))
          Text("Yeni bağlantı oluştur", fontWeight = FontWeight.SemiBold)
        }
      }

      // With an empty list the cards are forced visible whatever `showCreate` holds, because the
      // button that opens them is hidden in that case.
      if (showCreate.value || connections.value.isEmpty()) {
        Card(colors = CardDefaults.cardColors(containerColor = surfaceC)) {
          Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The code is read once per recomposition, and it is null until the view model
            // publishes an invite result that has a code.
            val code = invite.value?.code
            Text("Telefon numaranızı paylaşmadan arkadaşınıza bir bağlantı daveti verin. Davet linki veya kodu ile eşleşme gerçekleşir — karşınıza yalnızca Yerleşik Kız dönebilir.", color = textMuted, fontSize = 13.sp)
            // While `busy` is true the button is disabled, so a second request can't start until
            // the current one clears it.
            Button(onClick = { vm.createInvite("partner") }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent)) {
              // The second flag is true only when no invite exists yet and nothing is in progress.
              ButtonContent(busy.value, invite.value == null && !busy.value)
            }
            // The code display, copy and share controls appear only once an invite code exists.
            if (code != null) {
              Text("Davet kodu:", color = textMuted, fontSize = 12.sp)
              Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(code, color = accent, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, fontFamily = FontFamily.Monospace)
                IconButton(onClick = { clipboard.setText(AnnotatedString(code)) }) {
                  Icon(Icons.Rounded.ContentCopy, contentDescription = "Kodu kopyala", tint = accent)
                }
              }
              // When the sender's invoke returns false, the code is copied to the clipboard
              // instead, so the user can still share it by hand.
              TextButton(onClick = {
                if (!WhatsAppInviteSender(context, code).invoke()) {
                  clipboard.setText(AnnotatedString(code))
                }
              }) {
                Text("Davet linkini paylaş")
              }
            }
          }
        }

        Card(colors = CardDefaults.cardColors(containerColor = surfaceC)) {
          Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Aldığınız davet kodu veya linki ile bir Yerleşik Kız bağlantısı kurun.", color = textMuted, fontSize = 13.sp)
            OutlinedTextField(value = codeInput.value, onValueChange = { codeInput.value = it }, placeholder = { Text("Davet kodu") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The field's text is passed exactly as typed, with no trimming, and the button does
            // not check for an empty field.
            Button(onClick = { vm.consumeInvite(codeInput.value) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent)) {
              // This button always passes false as the second flag, unlike the create button
              // above.
              ButtonContent(busy.value, false)
            }
          }
        }
      }

      // Copying the value into a local lets the null check smart-cast it.
      val current = message.value
      if (current != null) {
        // The `isError` flag alone chooses the colour, so the same text slot shows both failures
        // and successes.
        val color = if (current.isError) danger else success
        Text(current.text, color = color, fontSize = 13.sp)
      }

      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("Bağlantılarım")
        TextButton(onClick = { vm.refresh() }) {
          Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
          Spacer(Modifier.width(4.dp))
          Text("Yenile")
        }
      }
      // For an empty list, `loadFailed` decides between an error hint pointing to refresh and the
      // neutral "no connections yet" text.
      if (connections.value.isEmpty()) {
        if (loadFailed.value) {
          Text("Liste yüklenemedi — Yenile'ye dokun.", color = danger, fontSize = 13.sp)
        } else {
          Text("Henüz bağlantın yok.", color = textMuted, fontSize = 13.sp)
        }
      } else {
        for (connection in connections.value) {
          // A non-blank nickname wins over the peer's own name; "Kişi" is the last fallback.
          val remembered = nicknames.value[connection.otherId]
          // A missing map entry and a blank nickname are handled the same way. For example, if the
          // nickname is blank and `otherName` is empty, the row shows the fixed fallback.
          val display = if (remembered != null && remembered.isNotBlank()) remembered else (if (connection.otherName.isBlank()) "Kişi" else connection.otherName)
          // The control-request callback is passed on unchanged, so each row triggers the caller's
          // handler directly.
          ConnectionRow(connection, display, onRequestControl)
        }
      }
    }
  }
}
