package com.wellaro.touch

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.wellaro.touch.net.ApiClient
import com.wellaro.touch.net.ApiResult
import com.wellaro.touch.net.SessionInfo
import com.wellaro.touch.net.TokenStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Coordinator for the live-session flow.
 *
 * Polls the session list every few seconds and exposes the relevant session so the UI can render:
 *  - incoming pending (receiver confirms/declines),
 *  - active as the RECEIVER,
 *  - active as the CONTROLLER,
 *  - pending AS the CONTROLLER (waiting for the receiver to confirm).
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    private val tokens = TokenStore(app)
    private val api = ApiClient(tokens = tokens)

    private val _incoming = MutableStateFlow<SessionInfo?>(null)
    val incoming: StateFlow<SessionInfo?> = _incoming.asStateFlow()

    private val _activeReceiver = MutableStateFlow<SessionInfo?>(null)
    val activeReceiver: StateFlow<SessionInfo?> = _activeReceiver.asStateFlow()

    private val _activeController = MutableStateFlow<SessionInfo?>(null)
    val activeController: StateFlow<SessionInfo?> = _activeController.asStateFlow()

    private val _pendingOutgoing = MutableStateFlow<SessionInfo?>(null)
    val pendingOutgoing: StateFlow<SessionInfo?> = _pendingOutgoing.asStateFlow()

    /** Transient message for the UI. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private var pollStarted = false

    /**
     * Guarded so repeated reset() calls never start a second loop; the loop runs in viewModelScope
     * and ends when the ViewModel is cleared.
     */
    private fun ensurePolling() {
        if (pollStarted) return
        pollStarted = true
        viewModelScope.launch {
            // The first poll runs immediately, then one every POLL_MS (4 s), measured from the end
            // of each poll.
            while (isActive) {
                poll()
                delay(POLL_MS)
            }
        }
    }

    private suspend fun poll() {
        // Without a token, nothing is fetched and the current state is kept.
        tokens.get() ?: return // not logged in
        when (val r = api.listSessions()) {
            is ApiResult.Ok -> apply(r.value)
            is ApiResult.Err -> Unit // best-effort; keep current state until we hear otherwise
        }
    }

    /**
     * All four slots are recomputed from the full list, so a session missing from the list clears
     * its slot. If several sessions match a slot, only the first is exposed.
     */
    private fun apply(list: List<SessionInfo>) {
        _incoming.value = list.firstOrNull { it.status == "pending" && !it.iAmController }
        _activeReceiver.value = list.firstOrNull { it.status == "active" && !it.iAmController }
        _activeController.value = list.firstOrNull { it.status == "active" && it.iAmController }
        _pendingOutgoing.value = list.firstOrNull { it.status == "pending" && it.iAmController }
    }

    /** Create a session with the given receiver for the given device profile. */
    fun requestSession(receiverId: String, deviceProfileId: String) {
        viewModelScope.launch {
            // On success, poll right away so the pending request shows without waiting up to 4 s.
            when (val r = api.createSession(receiverId, deviceProfileId, null)) {
                is ApiResult.Ok -> poll()
                is ApiResult.Err -> _message.value = r.message
            }
        }
    }

    /** Receiver confirms an incoming request; a refusal or network error is shown as a message. */
    fun accept(id: String) { viewModelScope.launch { (api.acceptSession(id) as? ApiResult.Err)?.let { _message.value = it.message }; poll() } }
    /**
     * Decline and revoke make the same call. The result is ignored, and the follow-up poll shows
     * whatever the server now reports.
     */
    fun decline(id: String) { viewModelScope.launch { api.revokeSession(id); poll() } }
    fun revoke(id: String) { viewModelScope.launch { api.revokeSession(id); poll() } }

    fun notify(msg: String) { _message.value = msg }
    fun clearMessage() { _message.value = null }

    /** Clear the session state and resume polling for the current account. */
    fun reset() {
        clear()
        ensurePolling()
        // Refreshes right away even if the loop is already running and in its delay.
        viewModelScope.launch { poll() }
    }

    /**
     * Does not stop polling, so the next successful poll fills the slots again.
     */
    fun clear() {
        _incoming.value = null
        _activeReceiver.value = null
        _activeController.value = null
        _pendingOutgoing.value = null
        _message.value = null
    }

    companion object {
        private const val POLL_MS = 4_000L
    }
}
