/*
 * Turns a per-message content-type function into an index lookup over a fixed list of chat
 * messages.
 */
package com.wellaro.touch.ui

import com.wellaro.touch.net.ChatMessage

class ChatThreadContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
