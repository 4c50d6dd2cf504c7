package com.wellaro.touch.ble

/** Özel desen: ad + sırayla tekrarlanan adımlar. */
data class CustomPattern(val ad: String, val adimlar: List<PatternStep>)
