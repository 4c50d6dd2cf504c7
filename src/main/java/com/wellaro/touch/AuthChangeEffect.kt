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
    // Only Authed resets the models and registers push. Every other state wipes connection,
    // session and chat data.
    if (authState.value is AuthState.Authed) {
        connVm.reset()
        sessVm.reset()
        vm.registerPush()
        activity.ensureNotifPermission() // bildirim izni iste (Android 13+)
    }
    else { connVm.clear(); connVm.clearLocal(); sessVm.clear(); chatVm.clear() }
}
