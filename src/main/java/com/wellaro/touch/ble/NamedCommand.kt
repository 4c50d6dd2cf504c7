package com.wellaro.touch.ble

/** Tek bir komut (etiket + hex çerçeve). */
data class NamedCommand(val ad: String, val hex: String)
