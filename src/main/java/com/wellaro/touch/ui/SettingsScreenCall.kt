/*
 * Holds the fifteen arguments of SettingsScreen so the screen can later be drawn by calling
 * invoke() with no parameters. All values and callbacks are fixed when the object is built.
 */
package com.wellaro.touch.ui

import androidx.compose.runtime.Composable
import com.wellaro.touch.net.RelayState

internal class SettingsScreenCall(
    private val avatarEmoji: String,
    private val displayName: String,
    private val email: String,
    private val avatarColor: Int,
    private val hasPermission: Boolean,
    private val relayState: RelayState,
    private val lockStatus: String,
    private val lockEnabled: Boolean,
    private val onNameChange: (String) -> Unit,
    private val onAvatarChange: (String, Int) -> Unit,
    private val onRequestPermission: () -> Unit,
    private val onLockToggle: () -> Unit,
    private val onPinChange: (String) -> Unit,
    private val onDisableLock: (String, (Boolean) -> Unit) -> Unit,
    private val onSetPin: () -> Unit
) {

    // Re-runs the settings screen with the captured arguments
    @Composable
    operator fun invoke() {
        // The arguments are passed by position, so the constructor order must keep matching
        // SettingsScreen's parameter order. Same-typed values such as displayName and email would
        // otherwise be swapped with no compile error.
        SettingsScreen(
            avatarEmoji,
            displayName,
            email,
            avatarColor,
            hasPermission,
            relayState,
            lockStatus,
            lockEnabled,
            onNameChange,
            onAvatarChange,
            onRequestPermission,
            onLockToggle,
            onPinChange,
            onDisableLock,
            onSetPin
        )
    }
}
