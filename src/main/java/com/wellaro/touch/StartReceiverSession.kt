package com.wellaro.touch

import androidx.compose.runtime.State
import com.wellaro.touch.net.SessionInfo

/**
 * Incoming remote connection: apply the device profile the session asks for (null if the
 * catalog has no match) and begin the receiver session.
 */
internal suspend fun startReceiverSession(
    activity: MainActivity,
    activeReceiver: State<SessionInfo?>,
) {
    val s = activity.service
    val incoming = activeReceiver.value
    // Does nothing while the service is null or no incoming session exists.
    if (s != null && incoming != null) {
        val prof = activity.catalog.find { it.id == incoming.deviceProfileId }
        // A catalog miss still calls setProfile, with null, before the session begins.
        s.setProfile(prof)
        s.beginReceiverSession(incoming.id)
    }
}
