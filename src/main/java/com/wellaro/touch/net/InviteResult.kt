package com.wellaro.touch.net

import android.os.SystemClock

/**
 * expiresAt is 0L unless the caller passes an expiry. createdElapsedMs is when it was made
 * (elapsedRealtime); completed is set once a refresh brings the connection it made.
 */
data class InviteResult(
    val code: String,
    val link: String,
    val expiresAt: Long = 0L,
    val createdElapsedMs: Long = SystemClock.elapsedRealtime(),
    val completed: Boolean = false,
) {
    /** Seconds left until expiresAt, never negative. */
    val ttlSeconds: Long get() = ((expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)
}
