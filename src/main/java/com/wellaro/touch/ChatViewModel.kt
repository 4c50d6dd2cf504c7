package com.wellaro.touch

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.wellaro.touch.net.ApiClient
import com.wellaro.touch.net.ApiResult
import com.wellaro.touch.net.ChatMessage
import com.wellaro.touch.net.TokenStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Messages of the open chat thread, polled from the server, plus sending text and media. */
class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private val api = ApiClient(tokens = TokenStore(app))
    private var openId: String? = null

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /** Loads the thread every 3 s until the calling coroutine is cancelled (the screen's effect). */
    suspend fun poll(connectionId: String) {
        if (openId != connectionId) { openId = connectionId; _messages.value = emptyList() }
        while (true) {
            val r = api.listMessages(connectionId)
            if (r is ApiResult.Ok && openId == connectionId) _messages.value = r.value
            delay(3_000)
        }
    }

    fun send(connectionId: String, text: String) {
        viewModelScope.launch { add(connectionId, api.sendMessage(connectionId, text)) }
    }

    fun sendMedia(connectionId: String, uri: Uri, mime: String?, size: Long?) {
        val cr = getApplication<Application>().contentResolver
        viewModelScope.launch { add(connectionId, api.uploadMedia(connectionId, cr, uri, mime, size)) }
    }

    // The new row shows at once; the next poll brings the server's full list anyway.
    private fun add(connectionId: String, r: ApiResult<ChatMessage>) {
        when (r) {
            is ApiResult.Ok -> if (openId == connectionId && _messages.value.none { it.id == r.value.id })
                _messages.value += r.value
            is ApiResult.Err -> Toast.makeText(getApplication(), r.message, Toast.LENGTH_SHORT).show()
        }
    }

    fun clear() { openId = null; _messages.value = emptyList() }
}
