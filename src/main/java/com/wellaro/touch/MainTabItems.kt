/*
 * Builds three bottom navigation items inside a row scope supplied by the caller. Selection is
 * derived only by comparing selectedTab with each item's fixed index, 0, 1 or 2. A click reports
 * that index through onSelectTab without changing anything here, so the highlight moves only when
 * the caller passes the new index back in. Colors come from navColors, which is invoked separately
 * for each item during composition.
 */
package com.wellaro.touch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Alt gezinme çubuğunun üç sekmesi: her sekme seçildiğinde onSelectTab(dizin)
 * çağrılır; seçili sekme selectedTab ile belirlenir.
 */
internal class MainTabItems(
    private val selectedTab: Int,
    private val onSelectTab: (Int) -> Unit,
    private val navColors: @Composable () -> NavigationBarItemColors,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // NavigationBarItem is a RowScope extension, so the caller's scope is needed to call it.
        with(rowScope) {
            // A selectedTab outside 0..2, such as 3, leaves every item unselected.
            NavigationBarItem(
                selected = selectedTab == 0,
                onClick = { onSelectTab(0) },
                icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                label = { Text("Kontrol") },
                colors = navColors(),
            )
            NavigationBarItem(
                selected = selectedTab == 1,
                onClick = { onSelectTab(1) },
                icon = { Icon(Icons.Filled.List, contentDescription = null) },
                label = { Text("Profiller") },
                colors = navColors(),
            )
            NavigationBarItem(
                selected = selectedTab == 2,
                onClick = { onSelectTab(2) },
                icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                label = { Text("Ayarlar") },
                colors = navColors(),
            )
        }
    }
}
