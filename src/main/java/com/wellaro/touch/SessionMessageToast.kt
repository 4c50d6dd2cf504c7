/*
 * Shows a pending session message as a short toast; null shows nothing.
 */
package com.wellaro.touch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State

/** Oturum mesajını tost olarak gösterip temizler. */
suspend fun showSessionMessage(sessMessage: State<String?>, context: Context, model: SessionViewModel) {
    // Clearing after showing keeps the same message from being toasted again.
    sessMessage.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); model.clearMessage() }
}
