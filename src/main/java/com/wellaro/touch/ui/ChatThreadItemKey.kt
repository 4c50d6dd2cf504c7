/*
 * Turns a per-message key function into an index lookup over the message list.
 */
package com.wellaro.touch.ui

import com.wellaro.touch.net.ChatMessage

class ChatThreadItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
