/*
 * Renders the code of one InviteResult as large bold text in the accent color and bricolage font.
 */
package com.wellaro.touch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.wellaro.touch.net.InviteResult
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bricolage

/** Üretilen davet kodu — büyük ve kalın, bricolage yazı tipinde. */
internal class InviteCodeText(private val result: InviteResult) {
    @Composable
    operator fun invoke() {
        // The result is fixed when the instance is built, so showing a different code takes a new
        // InviteCodeText.
        Text(
            text = result.code,
            color = accent,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bricolage,
        )
    }
}
