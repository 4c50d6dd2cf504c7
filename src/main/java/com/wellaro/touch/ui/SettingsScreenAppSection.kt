/*
 * Shows the three app-level settings rows. The update row shows the version and runs the given
 * callback. The other two rows only set their shared flag to true.
 */
package com.wellaro.touch.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsScreenAppSection(
    private val appVersion: String,
    private val onCheckUpdate: () -> Unit,
    private val showPrivacy: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        SettingRow(title = "Güncellemeleri denetle", subtitle = "Sürüm $appVersion", onClick = onCheckUpdate)
        Divider()
        SettingRow(title = "Gizlilik", subtitle = null, onClick = { showPrivacy.value = true })
        Divider()
        SettingRow(title = "Hakkında", subtitle = null, onClick = { showAbout.value = true })
    }
}
