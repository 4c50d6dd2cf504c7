package com.wellaro.touch

import androidx.compose.runtime.MutableState
import com.wellaro.touch.update.AppUpdater

/** Güncelleme bilgisini kontrol edip duruma yazar. */
suspend fun checkForUpdate(activity: MainActivity, updateInfo: MutableState<AppUpdater.Info?>) {
    // This overwrites the previous value, so a null result hides any earlier update info.
    updateInfo.value = AppUpdater.check(activity)
}
