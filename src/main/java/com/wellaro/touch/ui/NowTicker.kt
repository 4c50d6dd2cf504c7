package com.wellaro.touch.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * [now] değerini her saniye geçerli zaman damgasıyla günceller.
 */
internal suspend fun runNowTicker(now: MutableState<Long>) {
    // Never returns normally; ends only when cancelled, at the delay.
    while (true) {
        now.value = System.currentTimeMillis()
        delay(1000)
    }
}
