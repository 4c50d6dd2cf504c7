/*
 * Runs a user-requested update check and reports the result either through Compose state or a
 * short toast.
 */
package com.wellaro.touch

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.wellaro.touch.update.AppUpdater

internal suspend fun checkForUpdateManual(activity: MainActivity, updateInfo: MutableState<AppUpdater.Info?>) {
    val info = AppUpdater.check(activity)
    // A null result means no update, so the user gets a toast instead.
    if (info != null) updateInfo.value = info
    else Toast.makeText(activity, "Zaten en güncel sürümdesiniz.", Toast.LENGTH_SHORT).show()
}
