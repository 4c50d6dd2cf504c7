/*
 * Shows a full-screen placeholder for pages that are not built yet. It stacks the given title, a
 * fixed label and the given subtitle in a centered column, using theme colours.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

/** Henüz yapılmamış sayfalar için yakında çerçevesi. */
@Composable
fun ComingSoonScreen(title: String, subtitle: String) {
    // Surface fills the screen with the theme background, so nothing behind the screen shows
    // through.
    Surface(Modifier.fillMaxSize(), color = bg) {
        // Center arrangement plus horizontal centering puts the three texts in the middle, and the
        // 28dp padding keeps long subtitles away from the edges.
        Column(
            Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = textStrong, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = bricolage)
            Spacer(Modifier.height(8.dp))
            // This label is fixed rather than passed in, so every placeholder shows the same word
            // in the accent colour.
            Text("Yakında", color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // TextAlign.Center centers each wrapped line of a long subtitle; column alignment
            // alone only centers the text block as a whole.
            Text(subtitle, color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
        }
    }
}
