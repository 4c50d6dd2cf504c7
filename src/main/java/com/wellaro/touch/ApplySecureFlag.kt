package com.wellaro.touch

import android.view.WindowManager
import androidx.compose.runtime.State

/**
 * Privacy lock → FLAG_SECURE (blocks screenshots and the recents preview).
 */
internal suspend fun applySecureFlag(
    activity: MainActivity,
    lockEnabled: State<Boolean>,
) {
    // Cleared explicitly when unlocked, so turning the lock off lifts the protection again.
    if (lockEnabled.value) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}
