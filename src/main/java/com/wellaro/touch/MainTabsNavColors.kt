/*
 * Supplies navigation item colors as a singleton composable function object, so it can be passed
 * straight to a navColors parameter such as MainTabItems'. Selected items get an accent indicator
 * with onAccent icons, while unselected icons and labels share textMuted. Fields not named here
 * keep NavigationBarItemDefaults' values.
 */
package com.wellaro.touch

import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable

import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

object MainTabsNavColors : @Composable () -> NavigationBarItemColors {
    @Composable
    override operator fun invoke(): NavigationBarItemColors =
        NavigationBarItemDefaults.colors(
            selectedIconColor = onAccent,
            selectedTextColor = textStrong,
            indicatorColor = accent,
            unselectedIconColor = textMuted,
            unselectedTextColor = textMuted,
        )
}
