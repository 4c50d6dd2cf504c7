/*
 * Suspends while AppUpdater resolves this activity's store channel, then publishes it into Compose
 * state.
 */
package com.wellaro.touch

import androidx.compose.runtime.MutableState

import com.wellaro.touch.update.AppUpdater

internal suspend fun loadStoreChannel(
    activity: MainActivity,
    storeChannel: MutableState<AppUpdater.Channel>,
) { storeChannel.value = AppUpdater.channel(activity) }
