/*
 * PIN entry screens: a full-screen lock with an on-screen keypad, plus dialogs to set a new PIN
 * and to turn the PIN off. LockScreen keeps the typed digits, an error flag and a busy flag in
 * remembered state. PinPad sends digit and backspace presses back to LockScreen, and PinDots shows
 * how many digits have been typed. When the last digit arrives, the PIN goes to onUnlock, and
 * input stays blocked until its callback reports the result. Both dialogs use PinField and the
 * same length-and-digit filter, and both hand the decision to their caller.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.R
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong
import com.wellaro.touch.ui.theme.bricolage

/**
 * Sets the digit count for every length check in this file and the default number of dots.
 */
private const val PIN_LEN = 4

/**
 * 4 haneli PIN kilit ekranı. Doğrulama onUnlock ile yapılır; yanlış PIN'de ekran kilitli kalır.
 */
@Composable
fun LockScreen(
    onUnlock: (String, (Boolean) -> Unit) -> Unit,
    onForgot: () -> Unit,
) {
    // Never grows past PIN_LEN, because onKey ignores digits once the PIN is full.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // True from the moment a full PIN is submitted until onUnlock calls its callback. While it is
    // set, keys, backspace and the forgot button do nothing, so a callback that never runs leaves
    // the screen blocked.
    var busy by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp).padding(top = 64.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.wellaro_logo),
                contentDescription = "Wellaro",
                modifier = Modifier.size(84.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Wellaro Touch",
                color = textStrong, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, fontFamily = bricolage,
            )
            Spacer(Modifier.height(8.dp))
            // Busy is checked before error. Error is already cleared when a digit is typed, so the
            // wrong-PIN text only shows after a failed attempt.
            Text(
                when {
                    busy -> "Lütfen bekle…"
                    error -> "Yanlış PIN, tekrar dene"
                    else -> "PIN gir"
                },
                color = if (error) danger else textMuted,
                fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))

            // For example, typed "37" fills the first two of four dots.
            PinDots(length = pin.length)

            // The weighted spacer takes up the free height, which pushes the keypad and forgot
            // button to the bottom.
            Spacer(Modifier.weight(1f))
            PinPad(
                onKey = { d ->
                    if (busy || pin.length >= PIN_LEN) return@PinPad
                    error = false
                    val next = pin + d
                    pin = next
                    if (next.length == PIN_LEN) {
                        // Set before onUnlock is called, so a callback that runs at once still
                        // clears the flag afterwards.
                        busy = true
                        // Example: typing 1, 2, 3, 4 submits "1234". If ok is false, error is set,
                        // the pin is emptied and the dots clear. If ok is true, the pin is only
                        // emptied, and leaving the screen is up to the caller.
                        onUnlock(next) { ok ->
                            busy = false
                            if (!ok) error = true
                            pin = ""
                        }
                    }
                },
                onBackspace = {
                    if (busy || pin.isEmpty()) return@PinPad
                    pin = pin.dropLast(1); error = false
                },
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while a check is running, so the caller can't start the forgot flow in the
            // middle of verification.
            TextButton(onClick = onForgot, enabled = !busy) {
                Text("PIN'i unuttum", color = textMuted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun PinDots(length: Int, count: Int = PIN_LEN) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each dot at an index below length is filled with the accent color, and the rest are
        // drawn as outlines.
        repeat(count) { i ->
            val filled = i < length
            Box(
                Modifier
                    .size(16.dp)
                    .background(if (filled) accent else bg, CircleShape)
                    .border(2.dp, if (filled) accent else textMuted, CircleShape),
            )
        }
    }
}

@Composable
private fun PinPad(onKey: (String) -> Unit, onBackspace: () -> Unit) {
    // The empty key becomes a blank 68dp spacer that keeps 0 in the middle column. The "⌫" key
    // goes to onBackspace, and every other label is sent to onKey as a digit.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("", "0", "⌫"),
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                row.forEach { key ->
                    when (key) {
                        "" -> Spacer(Modifier.size(68.dp))
                        "⌫" -> KeyButton(onClick = onBackspace) {
                            Text("⌫", color = textStrong, fontSize = 22.sp)
                        }
                        else -> KeyButton(onClick = { onKey(key) }) {
                            Text(key, color = textStrong, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 68dp circle, the same size as the blank spacer, so all keypad rows line up.
 */
@Composable
private fun KeyButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier
            .size(68.dp)
            .background(surfaceC, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** PIN belirleme diyaloğu — 4 hane + tekrar. */
@Composable
fun SetPinDialog(onDone: (String) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Save is enabled only when both fields have four digits and match.
    val ok = pin.length == PIN_LEN && pin == confirm
    // A mismatch is shown only once the confirmation is full, so a partly typed confirmation is
    // not flagged.
    val mismatch = confirm.length == PIN_LEN && pin != confirm

    // Save calls onDone with the PIN and then onDismiss. Outside taps and Vazgeç only dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceC,
        title = { Text("PIN belirle") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("4 haneli bir PIN belirle.", color = textMuted, fontSize = 13.sp)
                // The length is checked before non-digits are removed. Input longer than PIN_LEN
                // is rejected whole, so the field keeps its old value. "12a4" passes the check and
                // is stored as "124".
                PinField(pin, { if (it.length <= PIN_LEN) pin = it.filter { c -> c.isDigit() } }, "PIN")
                PinField(confirm, { if (it.length <= PIN_LEN) confirm = it.filter { c -> c.isDigit() } }, "PIN tekrar")
                if (mismatch) Text("PIN'ler eşleşmiyor.", color = danger, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(
                onClick = { onDone(pin); onDismiss() },
                enabled = ok,
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
            ) { Text("Kaydet") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Vazgeç") } },
    )
}

/** PIN kapatma diyaloğu — mevcut PIN'i onVerify ile doğrular, yanlışsa hata gösterir. */
@Composable
fun DisablePinDialog(onVerify: (String, (Boolean) -> Unit) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    // onVerify decides. On true the dialog dismisses itself. On false the error shows and the
    // field is emptied, which disables Kapat until four digits are typed again. The error text
    // stays until the dialog closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceC,
        title = { Text("PIN'i kapat") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Mevcut PIN'i gir.", color = textMuted, fontSize = 13.sp)
                // Uses the same filter as SetPinDialog: input over four characters is rejected,
                // and non-digits are removed.
                PinField(pin, { if (it.length <= PIN_LEN) pin = it.filter { c -> c.isDigit() } }, "PIN")
                if (error) Text("Yanlış PIN.", color = danger, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(
                onClick = { onVerify(pin) { ok -> if (ok) onDismiss() else { error = true; pin = "" } } },
                enabled = pin.length == PIN_LEN,
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
            ) { Text("Kapat") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Vazgeç") } },
    )
}

@Composable
private fun PinField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Masks the input and asks for a numeric keyboard. Length and digit rules are applied by the
    // callers' onValueChange, not here.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}
