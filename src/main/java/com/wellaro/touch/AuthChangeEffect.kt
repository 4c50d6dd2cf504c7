package com.wellaro.touch

import androidx.compose.runtime.State

/** Oturum durumuna göre görünüm modellerini sıfırlar ya da temizler. */
suspend fun authChangeEffect(
    connVm: ConnectionsViewModel,
    sessVm: SessionViewModel,
    vm: AppViewModel,
    activity: MainActivity,
    chatVm: ChatViewModel,
    authState: State<AuthState>,
) {
    // Only Authed resets the models and registers push. Signed out wipes connection, session and
    // chat data; Loading (the cold start) leaves the device-local records alone.
    if (authState.value is AuthState.Authed) {
        connVm.reset()
        sessVm.reset()
        vm.registerPush()
        activity.ensureNotifPermission() // bildirim izni iste (Android 13+)
    }
    else if (authState.value == AuthState.NeedsAuth) { connVm.clear(); connVm.clearLocal(); sessVm.clear(); chatVm.clear() }
}
