/*
 * Reads profile, permission, relay and lock values, builds remembered callbacks, and passes
 * everything to SettingsScreen. Reading the two State values here makes this composable recompose
 * when they change.
 */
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
    val relayState = activity.relayState
    val lockEnabled = lockEnabledState.value
    // Keyed on vm, so SettingsScreen gets the same callback objects across recompositions until vm
    // changes.
    val onEditName = remember(vm) { SetDisplayNameRef(vm) }
    val onPickAvatar = remember(vm) { SetAvatarRef(vm) }
    // requiredPerms() is called inside the lambda, so the permission list is built at click time.
    val permissionRequest = remember(activity) {
        { activity.permLauncher.launch(activity.requiredPerms().toTypedArray()) }
    }
    val onSetPin = remember(vm) { SetLockPinRef(vm) }
    val onDisableLock = remember(vm) { DisableLockRef(vm) }
    // Stops the service's work first when activity.service is non-null, then logs out.
    val logout = remember(activity, vm) {
        { activity.service?.stopAll(); vm.logout() }
    }
    // Arguments are positional, so their order must match SettingsScreen's parameters.
    SettingsScreen(
        email, displayName, avatarEmoji, avatarColor, hasPerm,
        relayState, appVersion, lockEnabled,
        onEditName, onPickAvatar, permissionRequest,
        onCheckUpdate, onSetPin, onDisableLock,
        logout,
    )
}
