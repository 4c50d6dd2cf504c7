/*
 * Draws the invite button's inner content from a shared busy flag: an 18dp spinner in onAccent
 * color while busy, otherwise the fixed label.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellaro.touch.ui.theme.onAccent

/**
 * "Davet oluştur" butonunun içeriği: davet isteği sürerken yükleme göstergesi,
 * yoksa etiket.
 */
internal class InviteButtonContent(private val busy: State<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading busy.value here subscribes this composition to the State, so when the flag
        // changes elsewhere, the spinner and label swap on the next recomposition.
        if (busy.value) CircularProgressIndicator(
            Modifier.size(18.dp),
            color = onAccent,
            strokeWidth = 2.dp,
        ) else Text("Davet oluştur")
    }
}
