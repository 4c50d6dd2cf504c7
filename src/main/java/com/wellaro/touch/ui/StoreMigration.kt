/*
 * Two Compose views that point the user to an app store: a full-screen gate with no way to dismiss
 * it, and a dialog the user can dismiss. Each takes a message string and uses a built-in fallback
 * text when that string is blank. Neither opens the store itself; both pass the button tap to the
 * caller's onOpenStore callback. Colors and the title font come from the theme values.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellaro.touch.R
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textStrong

/**
 * Fallback body for the gate screen, reached only through ifBlank in StoreGateScreen.
 */
private const val GATE_MSG =
    "Wellaro Touch artık uygulama mağazasında. Otomatik güncelleme ve daha güvenli kurulum için uygulamayı mağazadan yükleyin."
/**
 * Fallback body for the dialog, reached only through ifBlank in StoreSuggestDialog.
 */
private const val SUGGEST_MSG =
    "Wellaro Touch artık mağazada. Mağazadan yükleyerek otomatik güncelleme alabilirsiniz."

/** Full-screen gate that asks the user to continue from the store. */
@Composable
fun StoreGateScreen(message: String, onOpenStore: () -> Unit) {
    // The surface fills the screen with the theme background, and the screen offers no close or
    // back control, only the store button.
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // spacedBy with CenterVertically puts 20dp between children and centers the whole group
        // vertically.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the logo as decorative for accessibility services.
            Image(
                painter = painterResource(R.drawable.wellaro_logo),
                contentDescription = null,
                modifier = Modifier.size(96.dp)
            )
            Text(
                "Mağazadan devam et", color = textStrong, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, fontFamily = bricolage,
                textAlign = TextAlign.Center
            )
            // ifBlank also replaces a whitespace-only message, not just an empty one.
            Text(
                message.ifBlank { GATE_MSG }, color = textC, fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
            // The button stretches across the column's width inside the 28dp side padding.
            Button(
                onClick = onOpenStore,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent, contentColor = onAccent
                )
            ) { Text("Mağazaya git") }
        }
    }
}

/** Dismissible dialog suggesting installation from the store. */
@Composable
fun StoreSuggestDialog(message: String, onOpenStore: () -> Unit, onLater: () -> Unit) {
    // Tapping outside or pressing back calls onLater, the same callback as the dismiss button. The
    // dialog stays shown while it is composed, so the caller must stop composing it in that
    // callback.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            Button(
                onClick = onOpenStore,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent, contentColor = onAccent
                )
            ) { Text("Mağazaya git") }
        },
        dismissButton = {
            TextButton(onClick = onLater) { Text("Şimdi değil") }
        },
        title = { Text("Uygulama mağazada") },
        text = { Text(message.ifBlank { SUGGEST_MSG }, color = textC, fontSize = 14.sp) },
        containerColor = surfaceC
    )
}
