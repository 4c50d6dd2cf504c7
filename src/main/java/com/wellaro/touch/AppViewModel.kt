/*
 * Holds the app's session, PIN lock and profile state as read-only StateFlows for the UI, backed
 * by stores for the auth token, the profile and the lock. Each action launches a coroutine in
 * viewModelScope that first updates the stores and then the matching flows. Login and register
 * share a busy flag, and their results appear in the error and info flows. Logout, session expiry
 * and a forgotten PIN all clear the token and profile and return auth to NeedsAuth.
 */
package com.wellaro.touch

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.wellaro.touch.net.ApiClient
import com.wellaro.touch.net.ApiResult
import com.wellaro.touch.net.AppLockStore
import com.wellaro.touch.net.ProfileStore
import com.wellaro.touch.net.TokenStore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Uygulama genelinde tek kaynak: oturum durumu, profil ve geri bildirimler. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val tokens = TokenStore(app)
    /**
     * The client is given the same TokenStore instance that the startup check and the clear calls
     * use.
     */
    private val api = ApiClient(tokens = tokens)
    private val profileStore = ProfileStore(app)
    private val lockStore = AppLockStore(app)

    /**
     * These flows stay active for 5 seconds after the last subscriber leaves. Until the store
     * emits, they hold an empty Profile and false.
     */
    val profile = profileStore.profile.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ProfileStore.Profile())
    val lockEnabled = lockStore.enabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val _locked = MutableStateFlow(false)
    val locked = _locked.asStateFlow()

    private val _auth = MutableStateFlow<AuthState>(AuthState.Loading)
    val auth = _auth.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _info = MutableStateFlow<String?>(null)
    val info = _info.asStateFlow()

    init {
        viewModelScope.launch {
            // Starts locked whenever a PIN is enabled. Auth stays Loading until the token check
            // runs, and a null or empty token means NeedsAuth.
            _locked.value = lockStore.isEnabled()
            _auth.value = if (tokens.get().isNullOrEmpty()) AuthState.NeedsAuth else AuthState.Authed
        }
    }

    fun unlock(pin: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val fails = lockStore.failCount()
            // Failures 0 to 4 cause no wait. At 5 failures the wait is 5000 ms, at 6 it is 10000
            // ms, and from 16 on it is capped at 60000 ms. The wait happens before the PIN is
            // checked.
            if (fails >= 5) delay((fails - 4).toLong().times(5000).coerceAtMost(60000))
            val ok = lockStore.verify(pin)
            // A correct PIN resets the failure counter and unlocks. A wrong one adds a failure, so
            // the next attempt waits longer.
            if (ok) { lockStore.resetFails(); _locked.value = false } else lockStore.recordFail()
            onResult(ok)
        }
    }

    /**
     * This reads the cached lockEnabled value, so nothing is locked while no PIN is enabled.
     */
    fun relock() { if (lockEnabled.value) _locked.value = true }
    fun forgotPin() {
        // Wipes the PIN, token and profile so the user must sign in again.
        viewModelScope.launch { lockStore.disable(); tokens.clear(); profileStore.clear(); _locked.value = false; _auth.value = AuthState.NeedsAuth; _info.value = "Kilit sıfırlandı. Tekrar giriş yap." }
    }

    fun setLockPin(pin: String) {
        // Setting a PIN also leaves the app unlocked.
        viewModelScope.launch { lockStore.setPin(pin); _locked.value = false }
    }

    fun disableLock(pin: String, onResult: (Boolean) -> Unit) {
        // A wrong PIN here is not counted as a failure and causes no wait.
        viewModelScope.launch { val ok = lockStore.verify(pin); if (ok) lockStore.disable(); onResult(ok) }
    }

    fun login(email: String, password: String) {
        // The request is ignored if another one is already running.
        if (_busy.value) return
        clearMessages()
        viewModelScope.launch {
            _busy.value = true
            // The email is trimmed but the password is sent unchanged.
            when (val r = api.login(email.trim(), password)) {
                is ApiResult.Ok -> { profileStore.onLogin(email.trim()); _auth.value = AuthState.Authed }
                is ApiResult.Err -> _error.value = r.message
            }
            _busy.value = false
        }
    }

    fun register(email: String, password: String, displayName: String) {
        if (_busy.value) return
        clearMessages()
        viewModelScope.launch {
            _busy.value = true
            when (val r = api.register(email.trim(), password, displayName.trim())) {
                is ApiResult.Ok -> {
                    // A successful registration does not sign the user in, so auth stays
                    // unchanged.
                    profileStore.onRegister(email.trim(), displayName.trim())
                    _info.value = "Kayıt alındı. E-posta doğrulandıktan sonra giriş yapabilirsin."
                }
                is ApiResult.Err -> _error.value = r.message
            }
            _busy.value = false
        }
    }

    fun logout() {
        viewModelScope.launch {
            tokens.clear()
            profileStore.clear()
            clearMessages()
            _auth.value = AuthState.NeedsAuth
        }
    }

    fun setDisplayName(name: String) {
        viewModelScope.launch { profileStore.setDisplayName(name) }
    }

    fun setAvatar(emoji: String, color: Int) {
        viewModelScope.launch { profileStore.setAvatar(emoji, color) }
    }

    /** Oturumu sıfırlar ve tekrar giriş ister. */
    fun sessionExpired() {
        viewModelScope.launch {
            tokens.clear()
            profileStore.clear()
            _auth.value = AuthState.NeedsAuth
            _info.value = "Oturum süresi doldu, tekrar giriş yap."
        }
    }

    fun clearMessages() { _error.value = null; _info.value = null }

    /** FCM token'ını sunucuya kaydeder; token alınamazsa uyarı loglanır. */
    fun registerPush() {
        // The token is fetched asynchronously, and any error from the server call is swallowed by
        // runCatching.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { t -> viewModelScope.launch { runCatching { api.registerPush(t) } } }
            .addOnFailureListener { e -> Log.w("AppViewModel", "FCM token alınamadı", e) }
    }
}
