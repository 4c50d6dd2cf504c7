/*
 * Lists each connection as a chat row and opens its thread on tap, or offers to add a connection
 * when there are none. Connections, nicknames and the opened threads are collected from the
 * connections view model as lifecycle-aware state, and a refresh is requested when the screen
 * enters composition. A row's name comes from displayName, and an accent dot marks each connection
 * whose id is not among the opened threads. A tap calls openThread on the view model first and
 * onOpenThread second.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.wellaro.touch.ChatViewModel
import com.wellaro.touch.ConnectionsViewModel
import com.wellaro.touch.net.Connection
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceAlt
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

/** Sohbet sekmesi: her bağlantı bir sohbet; hiç açılmamış olanlarda nokta işareti. */
@Composable
fun SohbetScreen(
    connVm: ConnectionsViewModel,
    chatVm: ChatViewModel,
    onAddConnection: () -> Unit,
    onOpenThread: (Connection) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // list does not update in the background and picks up the current value on return.
    val connections by connVm.connections.collectAsStateWithLifecycle()
    // Collected so rows recompose when a nickname changes (displayName reads its value).
    val nicknames by connVm.nicknames.collectAsStateWithLifecycle()
    val opened by connVm.openedThreads.collectAsStateWithLifecycle()
    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { connVm.refresh() }

    Surface(Modifier.fillMaxSize(), color = bg) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("Sohbet", color = textStrong, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = bricolage)
            Spacer(Modifier.height(14.dp))
            // With no connections, the prompt fills the rest of the screen and is centered both
            // ways.
            if (connections.isEmpty()) {
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Henüz bir bağlantın yok.", color = textMuted, fontSize = 14.sp, fontFamily = instrument)
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = onAddConnection,
                        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
                    ) { Text("Bağlantı ekle") }
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by connection id, which keeps each row's remembered name tied
                    // to its connection when the list reorders; ids must be unique, because
                    // LazyColumn rejects duplicate keys. The name is recomputed only when the
                    // nickname map or the connection itself changes.
                    items(connections, key = { it.id }) { c ->
                        val name = remember(nicknames, c) { connVm.displayName(c) }
                        // background comes before clickable and padding comes last, so the whole
                        // rounded row, padding included, takes the tap.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(surfaceAlt, RoundedCornerShape(12.dp))
                                .clickable { connVm.openThread(c.id); onOpenThread(c) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ChatAvatar(name, sizeDp = 42)
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the name all the space left after the avatar, which
                            // pushes the unread dot to the end of the row.
                            Text(
                                name, Modifier.weight(1f), color = textStrong, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold, fontFamily = instrument,
                            )
                            if (c.id !in opened) Box(Modifier.size(10.dp).background(accent, CircleShape))
                        }
                    }
                }
            }
        }
    }
}
