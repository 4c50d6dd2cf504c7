package com.wellaro.touch.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * [now] değerini her saniye geçerli zaman damgasıyla günceller ([clock], by default the wall clock).
 */
internal suspend fun runNowTicker(now: MutableState<Long>, clock: () -> Long = System::currentTimeMillis) {
    // Never returns normally; ends only when cancelled, at the delay.
    while (true) {
        now.value = clock()
        delay(1000)
    }
}
