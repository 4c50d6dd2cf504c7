package com.wellaro.touch

import androidx.compose.runtime.State
import com.wellaro.touch.net.SessionInfo

/**
 * End the remote session only once BOTH directions are gone.
 */
internal suspend fun endIdleSession(
    activity: MainActivity,
    activeReceiver: State<SessionInfo?>,
    activeController: State<SessionInfo?>,
) {
    if (activeReceiver.value == null && activeController.value == null)
        // Either remaining direction keeps the session open; a null service makes this a no-op.
        activity.service?.endSession()
}
