package com.wellaro.touch

import androidx.compose.runtime.State

/**
 * Relay connection follows the auth state: Authed → connectRelay, else disconnectRelay.
 */
internal suspend fun syncRelayConnection(
    activity: MainActivity,
    authState: State<AuthState>,
) {
    val s = activity.service
    val isAuthed = authState.value is AuthState.Authed
    if (isAuthed) {
        // A null service skips both calls, leaving the relay untouched.
        s?.connectRelay()
    } else {
        s?.disconnectRelay()
    }
}
