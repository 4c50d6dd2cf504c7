package com.wellaro.touch

import androidx.compose.runtime.State
import com.wellaro.touch.net.SessionInfo

/**
 * Outgoing control: begin the controller session, skipped while an incoming (receiver)
 * session is active.
 */
internal suspend fun startControllerSession(
    activity: MainActivity,
    activeController: State<SessionInfo?>,
    activeReceiver: State<SessionInfo?>,
) {
    val s = activity.service
    val out = activeController.value
    // An incoming session takes priority: the outgoing one is not begun while activeReceiver is
    // set.
    if (s != null && out != null && activeReceiver.value == null) {
        s.beginControllerSession(out.id)
    }
}
