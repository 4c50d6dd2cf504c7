/*
 * Holds the app's colours as top-level constants, each fully opaque (alpha FF); the theme passes
 * many of them into Material3's dark colour scheme roles.
 */
package com.wellaro.touch.ui.theme

import androidx.compose.ui.graphics.Color

// App colour palette.
val bg = Color(0xFF200A25)
/**
 * The theme also uses this deepest background as the content colour on the mint secondary and
 * danger error roles.
 */
val bgDeep = Color(0xFF0D0416)
val surfaceC = Color(0xFF361641)
val surfaceAlt = Color(0xFF2A1033)
val borderC = Color(0xFF553052)
val borderStrong = Color(0xFF835AAB)
val textC = Color(0xFFBDA2DF)
val textStrong = Color(0xFFFFFFFF)
val textMuted = Color(0xFF8D74A6)
val accent = Color(0xFFB972FF)
val accentPressed = Color(0xFF9830FF)
val onAccent = Color(0xFFFFFFFF)
val mint = Color(0xFFA6F5E0)
val pink = Color(0xFFE5006F)
val danger = Color(0xFFFF7A95)
val success = Color(0xFF7EE0B0)
