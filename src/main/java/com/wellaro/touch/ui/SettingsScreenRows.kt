/*
 * Draws the icon row and the name row, separated by a divider. Clicking a row only sets the shared
 * flag showAvatar or showName to true.
 */
package com.wellaro.touch.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SettingsScreenRows(
    private val avatarEmoji: String,
    private val displayName: String,
    private val showAvatar: MutableState<Boolean>,
    private val showName: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        SettingRow("Simge değiştir", avatarEmoji, onClick = { showAvatar.value = true })
        Divider()
        SettingRow(
            "İsmi düzenle",
            displayName.ifBlank { "—" },
            onClick = { showName.value = true }
        )
    }
}
