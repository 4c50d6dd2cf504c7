/*
 * Lays out one chat conversation as three stacked parts: a header with back navigation, avatar,
 * peer name and a rename button; a scrolling message list; and an input row for attaching media
 * and sending text. ChatThreadScreenBody keeps no state of its own. invoke reads and writes only
 * the holders and callbacks passed to its constructor, so the caller decides what happens after a
 * rename tap or a media pick. Sending passes the typed text to chatVm.send with connectionId and
 * then clears the field.
 */
package com.wellaro.touch.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ChatViewModel
import com.wellaro.touch.net.ChatMessage
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.borderC
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.surfaceAlt
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textStrong

/**
 * The caller creates and remembers every holder passed here, so their values outlive
 * recomposition, and this class only keeps references to them.
 */
internal class ChatThreadScreenBody(
    private val listState: LazyListState,
    private val messages: State<List<ChatMessage>>,
    private val playUrl: MutableState<String?>,
    private val onBack: () -> Unit,
    private val peerName: String,
    private val showRename: MutableState<Boolean>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val chatVm: ChatViewModel,
    private val connectionId: String,
    private val text: MutableState<String>,
) {
    /**
     * Must run inside a composition; each recomposition rebuilds the tree from the current values
     * of the holders.
     */
    @Composable
    fun invoke() {
        Column(Modifier.fillMaxSize()) {
            // Header: back, avatar, peer name, rename
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(surfaceC)
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { BackIcon() }
                ChatAvatar(peerName, sizeDp = 38)
                Spacer(Modifier.width(10.dp))
                Text(
                    peerName,
                    modifier = Modifier.weight(1f),
                    color = textStrong,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bricolage,
                )
                // Only sets the flag to true; any rename dialog comes from whatever code reads
                // showRename.
                IconButton(onClick = { showRename.value = true }) { EditIcon() }
            }

            // Messages
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Reads the list once, so the item count, the keys and the per-item lookups in
                // this pass all come from the same list, and a change to messages makes the list
                // content run again.
                val ml = messages.value
                // Keying by message id ties each row's state to its message when earlier items are
                // inserted or removed; LazyColumn throws if two items share a key, so ids must be
                // unique within the list.
                items(ml.size, key = { ml[it].id }) { idx ->
                    ChatThreadItemContent(ml, playUrl)(this, idx)
                }
            }

            // Input: attach, message field, send
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(surfaceC)
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Limits the system picker to images and videos; the picked Uri, or null if the
                // user cancels, goes to the callback registered with the launcher, not to this
                // code.
                IconButton(onClick = {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                    )
                }) { AttachIcon() }
                // The field grows to at most four lines and then scrolls, while weight(1f) gives
                // it the width left over after the two buttons.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { PlaceholderText() },
                    maxLines = 4,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textStrong,
                        unfocusedTextColor = textStrong,
                        focusedContainerColor = bg,
                        unfocusedContainerColor = bg,
                        cursorColor = accent,
                        focusedBorderColor = accent,
                        unfocusedBorderColor = borderC,
                    ),
                )
                // Send — round accent button
                val canSend = text.value.isNotBlank()
                // When the text is blank, for example "   ", the button is disabled and drawn with
                // surfaceAlt; otherwise it uses accent.
                IconButton(
                    onClick = {
                        if (text.value.isNotBlank()) {
                            // The text is sent exactly as typed, without trimming, so " hi " keeps
                            // its spaces.
                            chatVm.send(connectionId, text.value)
                            // Clearing the field makes the text blank, so the next recomposition
                            // disables and greys the send button again.
                            text.value = ""
                        }
                    },
                    modifier = Modifier
                        .size(46.dp)
                        .background(
                            if (canSend) accent else surfaceAlt,
                            CircleShape,
                        ),
                    enabled = canSend,
                ) { SendIcon() }
            }
        }
    }
}
