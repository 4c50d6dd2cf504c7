/*
 * Draws the chat message at a list index as a bubble, and sends a tapped play URL into shared
 * mutable state.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.wellaro.touch.net.ChatMessage

class ChatThreadItemContent(
    private val items: List<ChatMessage>,
    private val playUrl: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Tapping play in a bubble stores the URL to be played
        val onPlay: (String) -> Unit = remember(playUrl) { { url: String -> playUrl.value = url } }
        MessageBubble(message, onPlay)
    }
}
