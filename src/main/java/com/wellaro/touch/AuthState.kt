package com.wellaro.touch

/** Oturum durumu: belirsiz (açılışta), giriş gerekli, giriş yapılmış. */
sealed interface AuthState {
    data object Loading : AuthState
    data object NeedsAuth : AuthState
    data object Authed : AuthState
}
