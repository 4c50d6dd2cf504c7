package com.wellaro.touch.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// The app uses a dark-only colour scheme.
private val WellaroColors: ColorScheme = darkColorScheme(
    primary = accent,
    onPrimary = onAccent,
    secondary = mint,
    onSecondary = bgDeep,
    tertiary = pink,
    background = bg,
    onBackground = textStrong,
    surface = surfaceC,
    onSurface = textStrong,
    surfaceVariant = surfaceAlt,
    onSurfaceVariant = textC,
    error = danger,
    onError = bgDeep,
    outline = borderStrong,
    outlineVariant = borderC,
)

// Default Material3 typography.
val WellaroTypography = Typography()

/**
 * Always applies the fixed dark scheme, so the system light or dark setting never changes the
 * app's colours.
 */
@Composable
fun WellaroTouchTheme(content: @Composable () -> Unit) {
    // Roles not set in WellaroColors keep darkColorScheme's Material defaults rather than colours
    // from this palette.
    MaterialTheme(
        colorScheme = WellaroColors,
        typography = WellaroTypography,
        content = content,
    )
}
