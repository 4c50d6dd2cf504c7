/*
 * Immutable record of one controller–receiver session, including a flag for whether the local side
 * controls it.
 */
package com.wellaro.touch.net

/**
 * Status and expiry remain unparsed strings, and generated equality compares all nine fields.
 */
data class SessionInfo(
    val id: String,
    val controllerId: String,
    val receiverId: String,
    val deviceProfileId: String,
    val status: String,
    val iAmController: Boolean,
    val controllerName: String,
    val receiverName: String,
    val expiresAt: String,
)
