package com.wellaro.touch.ui.theme

import androidx.compose.ui.graphics.Color

// App colour palette.
val Bg = Color(0xFF200A25)
/**
 * Darkest shade; the theme also uses it as the content colour drawn on the light Mint and Danger
 * fills.
 */
val BgDeep = Color(0xFF0D0416)
val SurfaceC = Color(0xFF361641)
val SurfaceAlt = Color(0xFF2A1033)
val BorderC = Color(0xFF553052)
val BorderStrong = Color(0xFF835AAB)
val TextC = Color(0xFFBDA2DF)
val TextStrong = Color(0xFFFFFFFF)
val TextMuted = Color(0xFF8D74A6)
val Accent = Color(0xFFB972FF)
val AccentPressed = Color(0xFF9830FF)
val OnAccent = Color(0xFFFFFFFF)
val Mint = Color(0xFFA6F5E0)
val Pink = Color(0xFFE5006F)
val Danger = Color(0xFFFF7A95)
val Success = Color(0xFF7EE0B0)
