/*
 * Draws the profile card's top row from values fixed at construction: an avatar bubble, the
 * display name above the e-mail, and a text button. Clicking the bubble or the button only sets
 * the shared MutableState flag showAvatar or showName to true. Whatever observes those flags
 * decides what opens, and nothing here sets them back to false. Name and e-mail are plain Strings,
 * so the row keeps showing the values it was built with until a new instance is made.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

class SettingsScreenAvatarRow(
    private val avatarEmoji: String,
    private val avatarColor: Int,
    private val showAvatar: MutableState<Boolean>,
    private val displayName: String,
    private val email: String,
    private val showName: MutableState<Boolean>
) {

    // Content of the profile card: avatar, name/e-mail and an edit button
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The row fills the card width with 16dp padding and 14dp gaps between the bubble, the
        // text column and the button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AvatarBubble(
                emoji = avatarEmoji,
                colorIdx = avatarColor,
                sizeDp = 56,
                onClick = { showAvatar.value = true }
            )
            // weight(1f) gives the text column all the width left after the 56dp bubble and the
            // button, which keeps the button at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // A blank name, whether empty or whitespace only such as "  ", falls back to the
                // fixed label instead of an empty line.
                Text(
                    text = if (displayName.isBlank()) "Tellavo" else displayName,
                    color = textStrong,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bricolage
                )
                // A blank e-mail is shown as a dash instead of an empty line.
                Text(
                    text = if (email.isBlank()) "—" else email,
                    color = textMuted,
                    fontSize = 13.sp
                )
            }
            TextButton(
                onClick = { showName.value = true }
            ) {
                Text("İsmi düzenle", color = textMuted)
            }
        }
    }
}
