/*
 * Card body where the user types a received code and submits it to the view model; the input text
 * and the busy flag are owned by the caller, so this function only reads them and writes the text.
 * Each edit recomposes it, re-checking whether the button is enabled.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellaro.touch.ConnectionsViewModel
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.onAccent

/**
 * Paylaşım kodunu girip `consumeInvite` ile bağlanan kart içeriği.
 */
@Composable
fun ConnectionsCodeContent(
    vm: ConnectionsViewModel,
    codeInput: MutableState<String>,
    busy: State<Boolean>,
) {
    // Bölüm başlığı → kod girişi → bağla; padding dış çerçeveyi,
    // arrangement elemanlar arası boşluğu yönetir.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionLabel("Sana gelen kodu gir")
        // The setter lambda writes each keystroke straight into the caller's state, so the length
        // check below always sees the latest text.
        CodeInput(codeInput.value, { codeInput.value = it })

        // Meşgulken veya kod beş karakter değilken devre dışı.
        val enabled = !busy.value && codeInput.value.length == CODE_LEN

        // consumeInvite must read the value before it is cleared; swapping the two would submit an
        // empty string. Clearing also disables the button again.
        Button(
            onClick = { vm.consumeInvite(codeInput.value); codeInput.value = "" },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = onAccent,
            ),
        ) {
            // The label takes the onAccent content colour from the button colours above.
            Text("Bağlan", style = MaterialTheme.typography.titleMedium)
        }
    }
}
