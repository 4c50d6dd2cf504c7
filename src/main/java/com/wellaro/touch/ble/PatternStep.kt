package com.wellaro.touch.ble

/** Özel desenin bir adımı: hex + süre. */
data class PatternStep(val hex: String, val sure: Long)
