package com.wellaro.touch.net

/** Отображаемое сообщение чата. */
data class ChatMessage(
    val id: String,
    val senderId: String,
    val body: String,
    val createdAt: String,
    val mine: Boolean,
    val mediaType: String? = null,
)
