/*
 * Holds the state of a connections screen, backed by a remote API client and a device-local store.
 * Server-side state is kept in private mutable flows and exposed read-only: the connection list,
 * the current invite, a busy flag, a one-off message and a load-failure flag. Local nicknames and
 * opened threads are mirrored from the store only while something collects them. refresh reloads
 * the list, and consumeInvite calls it after a successful use. The busy flag keeps createInvite
 * and consumeInvite from starting while another request is running.
 */
package com.wellaro.touch

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.wellaro.touch.net.ApiClient
import com.wellaro.touch.net.ApiResult
import com.wellaro.touch.net.ChatLocalStore
import com.wellaro.touch.net.Connection
import com.wellaro.touch.net.InviteResult
import com.wellaro.touch.net.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ConnectionsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Each instance builds its own API client and local store from the application context.
     */
    private val api = ApiClient(tokens = TokenStore(app))
    private val chatLocal = ChatLocalStore(app)

    /** Cihaza özel isimlendirmeler: otherId -> takma ad */
    val nicknames: StateFlow<Map<String, String>> =
        chatLocal.nicknames.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Açılmış sohbetler */
    val openedThreads: StateFlow<Set<String>> =
        chatLocal.openedThreads.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    private val _connections = MutableStateFlow<List<Connection>>(emptyList())
    val connections: StateFlow<List<Connection>> = _connections.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _invite = MutableStateFlow<InviteResult?>(null)
    val invite: StateFlow<InviteResult?> = _invite.asStateFlow()

    private val _message = MutableStateFlow<UiMsg?>(null)
    val message: StateFlow<UiMsg?> = _message.asStateFlow()

    /** Son bağlantı listesi yüklemesi başarısız olduysa true. */
    private val _loadFailed = MutableStateFlow(false)
    val loadFailed: StateFlow<Boolean> = _loadFailed.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            when (val r = api.listConnections()) {
                is ApiResult.Ok -> {
                    // Ids are captured before the list is replaced so the check below compares
                    // against the previous load. For example, before {a,b} and new [a,b,c] marks
                    // the invite completed because c is new. On a first load before is empty, so
                    // any non-empty result counts as new. With no invite shown, the null-safe copy
                    // leaves it null.
                    val before = _connections.value.map { it.id }.toSet()
                    _connections.value = r.value
                    // A connection that was not there before means the shown invite was used.
                    if (r.value.any { it.id !in before }) _invite.value = _invite.value?.copy(completed = true)
                    _loadFailed.value = false
                }
                is ApiResult.Err -> {
                    // The previous list is kept on failure; only the flag and an error message
                    // change.
                    _loadFailed.value = true
                    _message.value = UiMsg(r.message, isError = true)
                }
            }
        }
    }

    fun createInvite(role: String) {
        // The check runs at call time, but the flag is set only once the coroutine starts.
        if (_busy.value) return
        _message.value = null
        viewModelScope.launch {
            _busy.value = true
            when (val r = api.createInvite(role)) {
                is ApiResult.Ok -> _invite.value = r.value
                is ApiResult.Err -> _message.value = UiMsg(r.message, isError = true)
            }
            // Reset after both branches so a failed request still re-enables the actions.
            _busy.value = false
        }
    }

    fun consumeInvite(code: String) {
        if (_busy.value || code.isBlank()) return
        _message.value = null
        viewModelScope.launch {
            _busy.value = true
            when (val r = api.consumeInvite(code)) {
                is ApiResult.Ok -> {
                    _message.value = UiMsg("Bağlantı kuruldu.", isError = false)
                    // refresh starts its own coroutine, so busy turns false before the reloaded
                    // list arrives.
                    refresh()
                }
                is ApiResult.Err -> _message.value = UiMsg(r.message, isError = true)
            }
            _busy.value = false
        }
    }

    fun dismissInvite() { _invite.value = null }

    fun clearMessage() { _message.value = null }

    /** Kişiye yerel (cihaza özel) takma ad ver. */
    fun setNickname(userId: String, name: String) {
        viewModelScope.launch { chatLocal.setNickname(userId, name) }
    }

    /** Sohbeti "açıldı" olarak işaretle. */
    fun openThread(connId: String) {
        viewModelScope.launch { chatLocal.openThread(connId) }
    }

    /** Gösterim adı: varsa yerel takma ad, yoksa sunucu adı. */
    fun displayName(c: Connection): String =
        nicknames.value[c.otherId]?.takeIf { it.isNotBlank() }
            ?: c.otherName.ifBlank { "Kişi" }

    /** Durumu sıfırla ve taze çek. */
    fun reset() { clear(); refresh() }

    /** Bağlantı/davet durumunu sil (yerel takma adlara dokunmaz). */
    fun clear() {
        // Nicknames and opened threads are not cleared here; clearLocal clears them.
        _connections.value = emptyList()
        _invite.value = null
        _message.value = null
        _loadFailed.value = false
    }

    /** Cihaza özel tüm yerel kayıtları temizle. */
    fun clearLocal() {
        viewModelScope.launch { chatLocal.clear() }
    }
}
