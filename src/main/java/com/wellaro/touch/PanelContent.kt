package com.wellaro.touch

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellaro.touch.net.ProfileStore
import com.wellaro.touch.ui.PanelScreen

/**
 * Panel content: the profile identity plus connection and pending counts, with navigation
 * to the Devices and Connections panes.
 */
@Composable
internal fun PanelContent(
    connectionCount: Int,
    pendingCount: Int,
    sub: MutableState<Sub>,
    profile: State<ProfileStore.Profile>,
) {
    // Profile name/emoji/color shown on the panel.
    val prof = profile.value
    // Both callbacks only switch sub; which pane appears depends on wherever sub is read. Counts
    // are passed through unchanged.
    PanelScreen(
        name = prof.displayName,
        emoji = prof.avatarEmoji,
        color = prof.avatarColor,
        connectionCount = connectionCount,
        pendingCount = pendingCount,
        onOpenDevices = { sub.value = Sub.Devices },
        onOpenConnections = { sub.value = Sub.Connections },
    )
}
