package com.wellaro.touch.net

/**
 * expiresAt is 0L unless the caller passes an expiry.
 */
data class InviteResult(
    val code: String,
    val link: String,
    val expiresAt: Long = 0L
)
