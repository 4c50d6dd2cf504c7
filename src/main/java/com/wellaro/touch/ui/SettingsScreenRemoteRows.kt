/*
 * Draws the permission row and the remote-link row, separated by a divider. Neither row changes
 * any state itself.
 */
package com.wellaro.touch.ui

import androidx.compose.runtime.Composable
import com.wellaro.touch.net.RelayState

class SettingsScreenRemoteRows(
    private val hasPermission: Boolean,
    private val onRequestPermission: () -> Unit,
    private val relayState: RelayState
) {

    @Composable
    operator fun invoke() {
        // Only the missing-permission row is clickable; once permission is granted, onClick is
        // null.
        if (hasPermission) {
            SettingRow("İzinler", "Verildi", onClick = null)
        } else {
            SettingRow("İzinler", "Bluetooth/bildirim izni gerekli", onClick = onRequestPermission)
        }
        Divider()
        // This when is used as a value and has no else branch, so any new RelayState case must get
        // a label here or the code will not compile.
        val linkLabel = when (relayState) {
            RelayState.Connected -> "Bağlı"
            RelayState.Connecting -> "Bağlanıyor…"
            RelayState.Disconnected -> "Kapalı"
        }
        SettingRow("Uzak bağlantı", linkLabel, onClick = null)
    }
}
