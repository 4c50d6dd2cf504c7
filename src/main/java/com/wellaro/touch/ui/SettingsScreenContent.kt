/*
 * Lays out the whole settings screen as one scrolling column: a title, an avatar card, four
 * labelled groups, a logout button and a logo footer. Constructor values are only passed down to
 * the section classes. The MutableState flags are handed to those classes as well, and this class
 * never reads them. Each section object is built fresh on every recomposition and called at once,
 * so none of them keeps state between frames.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellaro.touch.R
import com.wellaro.touch.net.RelayState
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

internal class SettingsScreenContent(
    private val onLogout: () -> Unit,
    private val appVersion: String,
    private val avatarEmoji: String,
    private val avatarColor: Int,
    private val showAvatar: MutableState<Boolean>,
    private val displayName: String,
    private val email: String,
    private val showName: MutableState<Boolean>,
    private val hasPermission: Boolean,
    private val onRequestPermission: () -> Unit,
    private val relayState: RelayState,
    private val lockEnabled: Boolean,
    private val showDisableLock: MutableState<Boolean>,
    private val showSetPin: MutableState<Boolean>,
    private val onCheckUpdate: () -> Unit,
    private val showPrivacy: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // verticalScroll comes before padding, so the 20dp sides and the 24dp top and 32dp bottom
        // padding sit inside the scrolled content and scroll away with it. spacedBy puts 16dp
        // between every pair of children, spacers included.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Ayarlar", color = textStrong, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = bricolage)

            Card(colors = CardDefaults.cardColors(containerColor = surfaceC)) {
                // Card's content lambda has a ColumnScope receiver, so passing this hands that
                // scope to the avatar row object when it is invoked.
                SettingsScreenAvatarRow(avatarEmoji, avatarColor, showAvatar, displayName, email, showName)(this)
            }

            SectionLabel("Hesap")
            SettingsGroup { SettingsScreenRows(avatarEmoji, displayName, showAvatar, showName)() }

            SectionLabel("Cihaz & bağlantı")
            SettingsGroup { SettingsScreenRemoteRows(hasPermission, onRequestPermission, relayState)() }

            SectionLabel("Güvenlik")
            SettingsGroup { SettingsScreenLockRow(lockEnabled, showDisableLock, showSetPin)() }

            SectionLabel("Uygulama")
            SettingsGroup {
                // The tap handlers in this section only set showPrivacy or showAbout to true;
                // nothing in this class reads the flags or sets them back to false.
                SettingsScreenAppSection(appVersion, onCheckUpdate, showPrivacy, showAbout).Content()
            }

            // With 16dp of spacing on each side, this 4dp spacer leaves 16 + 4 + 16 = 36dp between
            // the last group and the logout button.
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = surfaceC, contentColor = danger),
            ) { Text("Çıkış yap", fontWeight = FontWeight.SemiBold) }

            // Likewise, 16 + 8 + 16 gives 40dp above the logo, while the version text below the
            // logo gets only the plain 16dp gap.
            Spacer(Modifier.height(8.dp))
            // align overrides the column's default start alignment for this child only; the footer
            // text below does the same.
            Image(
                painterResource(R.drawable.wellaro_logo),
                contentDescription = "Wellaro",
                modifier = Modifier.size(40.dp).align(Alignment.CenterHorizontally),
            )
            Text(
                "Wellaro Touch · $appVersion",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = textMuted, fontSize = 11.sp,
            )
        }

    }
}
