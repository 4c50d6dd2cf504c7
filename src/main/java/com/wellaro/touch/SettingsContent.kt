package com.wellaro.touch

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.wellaro.touch.net.ProfileStore
import com.wellaro.touch.ui.SettingsScreen

@Composable
internal fun SettingsContent(
    activity: MainActivity,
    appVersion: String,
    vm: AppViewModel,
    onCheckUpdate: () -> Unit,
    profileState: State<ProfileStore.Profile>,
    lockEnabledState: State<Boolean>,
) {
    val email = profileState.value.email
    val displayName = profileState.value.displayName
    val avatarEmoji = profileState.value.avatarEmoji
    val avatarColor = profileState.value.avatarColor
    val hasPerm = activity.hasPerm
    val state = activity.relayState
    val lockEnabled = lockEnabledState.value
    // remember keyed on vm hands SettingsScreen the same function reference on each recomposition,
    // and a new one only when vm changes.
    val action1 = remember(vm) { SetDisplayNameRef(vm) }
    val action2 = remember(vm) { SetAvatarRef(vm) }
    // All required permissions are requested in one launcher call.
    val permissionRequest = remember(activity) {
        { activity.permLauncher.launch(activity.requiredPerms().toTypedArray()) }
    }
    val action4 = remember(vm) { SetLockPinRef(vm) }
    val action5 = remember(vm) { DisableLockRef(vm) }
    // The service is stopped before vm.logout(). If the service is null, only the view-model
    // logout runs.
    val logout = remember(activity, vm) {
        { activity.service?.stopAll(); vm.logout() }
    }
    SettingsScreen(
        email, displayName, avatarEmoji, avatarColor, hasPerm,
        state, appVersion, lockEnabled,
        action1, action2, permissionRequest,
        onCheckUpdate, action4, action5,
        logout,
    )
}
