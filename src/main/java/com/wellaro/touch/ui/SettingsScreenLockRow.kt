/*
 * Draws the app lock setting row, labelled by lockEnabled. A click raises showDisableLock when the
 * lock is on and showSetPin when it is off, so each click sets exactly one of the two flags.
 */
package com.wellaro.touch.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SettingsScreenLockRow(
    private val lockEnabled: Boolean,
    private val showDisableLock: MutableState<Boolean>,
    private val showSetPin: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        SettingRow(
            "Uygulama kilidi",
            if (lockEnabled) "Açık" else "Kapalı",
            onClick = {
                if (lockEnabled) showDisableLock.value = true else showSetPin.value = true
            }
        )
    }
}
