package com.wellaro.touch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellaro.touch.net.SessionInfo

/**
 * When a remote connection becomes active (incoming or outgoing), leave any open sub-pane
 * and return to the main panel.
 */
internal suspend fun resetSubOnSession(
    activeReceiver: State<SessionInfo?>,
    activeController: State<SessionInfo?>,
    sub: MutableState<Sub>,
) {
    // Either direction counts. With no session active, sub is left untouched rather than forced to
    // None.
    val remote = activeReceiver.value != null || activeController.value != null
    if (remote) sub.value = Sub.None
}
