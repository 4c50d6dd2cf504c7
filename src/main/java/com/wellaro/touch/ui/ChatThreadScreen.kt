/*
 * Shows one chat thread. Messages come from the view model's state flow, which poll refreshes
 * while the screen is started, and ChatThreadScreenBody draws the header, list and input from
 * state holders created here. The rename and video dialogs each open from a holder that the body
 * sets, and video requests carry the stored token as a bearer header.
 */
package com.wellaro.touch.ui

import android.net.Uri
import android.provider.OpenableColumns
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import com.wellaro.touch.ChatViewModel
import com.wellaro.touch.net.ChatMessage
import com.wellaro.touch.net.TokenStore
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceAlt
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

/** Tek sohbet: mesajlar (açıkken yoklanır), gönderme, medya ekleme, takma ad ve video oynatma. */
@Composable
fun ChatThreadScreen(
    peerName: String,
    connectionId: String,
    chatVm: ChatViewModel,
    onBack: () -> Unit,
    onRename: (String) -> Unit,
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val messages = chatVm.messages.collectAsStateWithLifecycle()
    // These holders are set from the body: a non-null playUrl opens the video dialog below,
    // showRename opens the rename dialog, and text backs the input field.
    val playUrl = remember { mutableStateOf<String?>(null) }
    val showRename = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    // The callback gets the picked Uri, or null if the user backs out, and nothing is sent in that
    // case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val cr = context.contentResolver
            // Asks the provider for the SIZE column. An empty cursor, a null column or a null
            // cursor leaves size null, which the upload body reports as an unknown length of -1.
            val size = cr.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
            }
            chatVm.sendMedia(connectionId, uri, cr.getType(uri), size)
        }
    }

    // Polls only while the screen is at least started.
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(connectionId) {
        // repeatOnLifecycle cancels poll's endless loop when the lifecycle drops below STARTED and
        // calls it again on the next start. A new connectionId restarts the effect.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { chatVm.poll(connectionId) }
    }
    val count = messages.value.size
    // Keyed on the count, so it runs only when messages are added or removed. For example, going
    // from 4 to 5 messages scrolls to index 4, the newest, and an empty list does nothing.
    LaunchedEffect(count) { if (count > 0) listState.scrollToItem(count - 1) }

    Surface(Modifier.fillMaxSize(), color = bg) {
        ChatThreadScreenBody(
            listState, messages, playUrl, onBack, peerName, showRename, picker, chatVm, connectionId, text,
        ).invoke()
    }

    if (showRename.value) {
        // The draft starts from the current peer name each time the dialog opens, because closing
        // it drops this remember. Cancel or dismiss never calls onRename.
        var draft by remember { mutableStateOf(peerName) }
        AlertDialog(
            onDismissRequest = { showRename.value = false },
            confirmButton = {
                TextButton(onClick = { onRename(draft); showRename.value = false }) { Text("Kaydet", color = accent) }
            },
            dismissButton = { TextButton(onClick = { showRename.value = false }) { Text("İptal") } },
            text = { OutlinedTextField(draft, { draft = it }, label = { Text("Takma ad") }, singleLine = true) },
            containerColor = surfaceC,
        )
    }

    playUrl.value?.let { url ->
        val close = { playUrl.value = null }
        // The token loads asynchronously and starts as null, so the dialog shows no player until
        // it arrives. It is loaded again whenever the URL changes.
        val token by produceState<String?>(null, url) { value = TokenStore(context).get() }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Kapat", color = accent) } },
            text = {
                token?.let { t ->
                    AndroidView(
                        factory = {
                            VideoView(it).apply {
                                // VideoView fetches the URL itself, so the bearer header is how
                                // the media request carries the token. onRelease stops playback
                                // when the dialog leaves.
                                setVideoURI(Uri.parse(url), mapOf("Authorization" to "Bearer $t"))
                                setOnPreparedListener { start() }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(320.dp),
                        onRelease = { it.stopPlayback() },
                    )
                }
            },
            containerColor = surfaceC,
        )
    }
}

/** Mesaj balonu: benimkiler sağda; resim MediaLoader ile, video oynat düğmesiyle. */
@Composable
fun MessageBubble(message: ChatMessage, onPlay: (String) -> Unit) {
    // onAccent is for text on my accent bubble, and textStrong is for text on the peer's
    // surfaceAlt bubble.
    val fg = if (message.mine) onAccent else textStrong
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
    ) {
        Box(
            Modifier
                .widthIn(max = 280.dp)
                .background(if (message.mine) accent else surfaceAlt, RoundedCornerShape(16.dp))
                .padding(if (message.mediaType == null) 10.dp else 4.dp),
        ) {
            // For image and video the body is used as the media URL. Any other type, null
            // included, shows the body as plain text.
            when (message.mediaType) {
                "image" -> AsyncImage(
                    model = message.body,
                    contentDescription = "Fotoğraf",
                    imageLoader = MediaLoader.get(LocalContext.current),
                    modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
                "video" -> IconButton(onClick = { onPlay(message.body) }, Modifier.size(64.dp)) {
                    Icon(Icons.Filled.PlayArrow, "Oynat", tint = fg, modifier = Modifier.size(40.dp))
                }
                else -> Text(message.body, color = fg, fontSize = 15.sp)
            }
        }
    }
}

/** Baş harfli yuvarlak avatar. */
@Composable
fun ChatAvatar(name: String, sizeDp: Int) {
    Box(Modifier.size(sizeDp.dp).background(accent, CircleShape), contentAlignment = Alignment.Center) {
        // Shows the first character uppercased, or nothing for an empty name. The font is 42% of
        // the circle, so a 38dp avatar gets about 16sp text.
        Text(name.take(1).uppercase(), color = onAccent, fontSize = (sizeDp * 0.42).sp)
    }
}

/**
 * The send icon is tinted onAccent to stand out on the button behind it. The other icons use
 * textMuted.
 */
@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Geri", tint = textMuted)

@Composable
fun EditIcon() = Icon(Icons.Filled.Edit, "Takma ad", tint = textMuted)

@Composable
fun AttachIcon() = Icon(Icons.Filled.AttachFile, "Ekle", tint = textMuted)

@Composable
fun SendIcon() = Icon(Icons.AutoMirrored.Filled.Send, "Gönder", tint = onAccent)

@Composable
fun PlaceholderText() = Text("Mesaj yaz…", color = textMuted)
