/*
 * Builds the main activity's whole Compose UI from the flows of four view models and from fields
 * on the activity. Screens are chosen in a fixed order: the lock screen first, then a forced store
 * gate, then the update and store dialogs, then whatever the auth state calls for. When signed in,
 * the order is an active receiver session, an active controller session, an open chat, the device
 * and control sub-screens, the main tabs and finally the connections list. Effects keyed on auth,
 * the service reference and session ids run helper functions. Those helpers get State objects, not
 * plain values, so they can read current values after the effect starts.
 */
package com.wellaro.touch

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.wellaro.touch.control.SessionFrames
import com.wellaro.touch.ui.AuthScreen
import com.wellaro.touch.ui.ChatThreadScreen
import com.wellaro.touch.ui.ConnectionsScreen
import com.wellaro.touch.ui.ConsentDialog
import com.wellaro.touch.ui.DevicesScreen
import com.wellaro.touch.ui.LockScreen
import com.wellaro.touch.ui.PendingOutgoingDialog
import com.wellaro.touch.ui.ReceiverSessionScreen
import com.wellaro.touch.ui.RemoteControlScreen
import com.wellaro.touch.ui.StoreGateScreen
import com.wellaro.touch.ui.StoreSuggestDialog
import com.wellaro.touch.ui.UpdateDialog
import com.wellaro.touch.ui.WelcomeScreen
import com.wellaro.touch.update.AppUpdater

import kotlinx.coroutines.launch

/**
 * Holds the activity so the UI can reach its service, catalog, selection and permission launcher;
 * invoke lets the instance be called like a composable function.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // viewModel returns the instance scoped to the nearest ViewModelStoreOwner, so every
        // recomposition sees the same view models, which also outlive configuration changes.
        val vm = viewModel<AppViewModel>()
        // The State object is kept next to the delegated value because the effect helpers take the
        // State itself.
        val authState = vm.auth.collectAsStateWithLifecycle()
        val auth by authState
        val busy by vm.busy.collectAsStateWithLifecycle()
        val error by vm.error.collectAsStateWithLifecycle()
        val info by vm.info.collectAsStateWithLifecycle()
        val connVm = viewModel<ConnectionsViewModel>()
        val sessVm = viewModel<SessionViewModel>()
        val chatVm = viewModel<ChatViewModel>()
        val sessMessageState = sessVm.message.collectAsStateWithLifecycle()
        val sessMessage by sessMessageState
        val context = LocalContext.current

        // Saved across recreation; both welcome actions just move on to the auth screen, which
        // is also where a sign-out returns.
        var welcomeSeen by rememberSaveable { mutableStateOf(false) }
        // LaunchedEffect cancels the running coroutine and starts a new one each time auth
        // changes; marking welcome as seen on sign-in keeps the welcome screen from showing again
        // after a later sign-out.
        LaunchedEffect(auth) {
            if (auth is AuthState.Authed) welcomeSeen = true
            authChangeEffect(connVm, sessVm, vm, activity, chatVm, authState)
        }
        // The key is compared by equality, so the same message emitted twice in a row does not
        // rerun the effect.
        LaunchedEffect(sessMessage) {
            showSessionMessage(sessMessageState, context, sessVm)
        }
        // Restarts when auth changes, or when a recomposition finds a different service reference.
        LaunchedEffect(auth, activity.service) {
            syncRelayConnection(activity, authState)
        }
        LaunchedEffect(activity.relayAuthExpired) {
            checkRelayAuth(activity, vm)
        }
        val locked by vm.locked.collectAsStateWithLifecycle()
        val lockEnabledState = vm.lockEnabled.collectAsStateWithLifecycle()
        val lockEnabled by lockEnabledState
        val lifecycleOwner = LocalLifecycleOwner.current
        // Runs once on entry and again whenever the lock setting flips.
        LaunchedEffect(lockEnabled) {
            applySecureFlag(activity, lockEnabledState)
        }
        // Lock the app again whenever it goes to the background.
        DisposableEffect(lifecycleOwner) {
            // Any move to the background, such as switching apps or turning the screen off,
            // reaches ON_STOP.
            val observer = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_STOP) {
                    vm.relock()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // A DisposableEffect must return a disposal result; this object's disposal runs when
            // the lifecycle owner changes or this content leaves composition.
            LifecycleObserverDisposable(lifecycleOwner, observer)
        }
        // Starts as the sideload channel until loadStoreChannel replaces it; plain remember means
        // the value is loaded again after recreation.
        val channelState = remember { mutableStateOf(AppUpdater.SIDELOAD) }
        val channel by channelState
        var storeSuggestDismissed by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            loadStoreChannel(activity, channelState)
        }

        // Locking beats everything, including the forced store gate and any open update dialog.
        if (locked) {
            LockScreen(
                { pin, cb -> vm.unlock(pin, cb) },
                { vm.forgotPin() },
            )
        } else if (channel.steersToStore && channel.force) {
            // A forced store channel blocks the whole app; the only action is opening the store.
            StoreGateScreen(
                channel.message,
                { AppUpdater.openStore(activity, channel.storeUrl) },
            )
        } else {
            // This state lives inside the else branch, so a relock removes it from composition.
            // After unlocking, both values start fresh and the update check runs again.
            val updateInfoState = remember { mutableStateOf<AppUpdater.Info?>(null) }
            var updateInfo by updateInfoState
            val installingState = remember { mutableStateOf(false) }
            var installing by installingState
            val scope = rememberCoroutineScope()
            LaunchedEffect(Unit) {
                checkForUpdate(activity, updateInfoState)
            }
            updateInfo?.let { update ->
                UpdateDialog(
                    update.versionName,
                    update.notes,
                    installing,
                    {
                        // Setting the flag before launching means a second tap, made before the
                        // coroutine finishes, is ignored.
                        if (!installing) {
                            installing = true
                            // The scope belongs to this branch, so a relock during install cancels
                            // the coroutine.
                            scope.launch {
                                // Clears installing, and the update info once the installer opened.
                                installUpdate(activity, update, installingState, updateInfoState)
                            }
                        }
                    },
                    { updateInfo = null },
                )
            }
            // Only a non-forced suggestion, not yet dismissed in this saved state and only for a
            // signed-in user. Example: force false, dismissed false and Authed shows the dialog,
            // while the same channel during Loading does not.
            if (channel.steersToStore && !channel.force && !storeSuggestDismissed && auth is AuthState.Authed) {
                StoreSuggestDialog(
                    channel.message,
                    { AppUpdater.openStore(activity, channel.storeUrl) },
                    { storeSuggestDismissed = true },
                )
            }
            when (auth) {
                // No screen beyond the splash is composed until auth settles.
                AuthState.Loading -> SplashScreen()
                AuthState.NeedsAuth -> {
                    // The welcome flag is saveable, so a rotation on the welcome screen keeps the
                    // user on it.
                    if (!welcomeSeen) {
                        WelcomeScreen(
                            { welcomeSeen = true },
                            { welcomeSeen = true },
                        )
                    } else {
                        AuthScreen(
                            busy,
                            error,
                            info,
                            LoginAction(vm),
                            RegisterAction(vm),
                            ClearMessagesAction(vm),
                        )
                    }
                }
                AuthState.Authed -> {
                    val incoming by sessVm.incoming.collectAsStateWithLifecycle()
                    val activeReceiverState = sessVm.activeReceiver.collectAsStateWithLifecycle()
                    val activeReceiver by activeReceiverState
                    val activeControllerState = sessVm.activeController.collectAsStateWithLifecycle()
                    val activeController by activeControllerState
                    val pendingOutgoing by sessVm.pendingOutgoing.collectAsStateWithLifecycle()
                    val profileState = vm.profile.collectAsStateWithLifecycle()
                    val connections by connVm.connections.collectAsStateWithLifecycle()
                    val nicknames by connVm.nicknames.collectAsStateWithLifecycle()
                    val connectionCount = connections.size
                    // Counts 0 to 2. Example: an incoming request plus a pending outgoing one
                    // gives 2, and either alone gives 1.
                    val requestCount =
                        (if (incoming != null) 1 else 0) +
                            (if (pendingOutgoing != null) 1 else 0)
                    // Read once per composition entry. runCatching turns a failed package lookup
                    // into null, and a null version name also falls back to "?".
                    val versionName = remember {
                        runCatching {
                            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                        }.getOrNull() ?: "?"
                    }
                    // Index of the selected main tab, kept across recreation.
                    var tab by rememberSaveable { mutableStateOf(0) }
                    // Kept as a State so resetSubOnSession and PanelContent can both read and
                    // change the sub-screen.
                    val subState = rememberSaveable { mutableStateOf(Sub.None) }
                    var sub by subState
                    // Keyed on ids, not session objects, so an update to the same session's other
                    // fields does not rerun the reset.
                    LaunchedEffect(activeReceiver?.id, activeController?.id) {
                        resetSubOnSession(activeReceiverState, activeControllerState, subState)
                    }
                    var chatPeerId by rememberSaveable { mutableStateOf<String?>(null) }
                    val peerId = chatPeerId
                    // The peer is looked up anew on each recomposition. If the connection
                    // disappears, the chat closes while chatPeerId stays set, and it reopens if
                    // that id returns.
                    val peer = if (peerId != null) {
                        connections.firstOrNull { it.id == peerId }
                    } else {
                        null
                    }
                    // Back steps Control to Devices and any other sub-screen to None. It is
                    // disabled during a session, so system back is not intercepted there.
                    BackHandler(activeReceiver == null && activeController == null && sub != Sub.None) {
                        sub = if (sub == Sub.Control) Sub.Devices else Sub.None
                    }
                    BackHandler(activeReceiver == null && activeController == null && peer != null) {
                        chatPeerId = null
                    }
                    // Uses the branch's coroutine scope and the same update state that the
                    // automatic check fills.
                    val onCheckUpdate: () -> Unit = {
                        scope.launch {
                            checkForUpdateManual(activity, updateInfoState)
                        }
                    }
                    // Used further down to hold back the request dialogs while either session role
                    // is active.
                    val inSession = activeReceiver != null || activeController != null

                    // The three effects below are keyed on session ids plus the service, so each
                    // reruns when a session starts, ends or switches, or when the service
                    // reference changes.
                    LaunchedEffect(activeReceiver?.id, activity.service) {
                        startReceiverSession(activity, activeReceiverState)
                    }
                    LaunchedEffect(activeController?.id, activeReceiver?.id, activity.service) {
                        startControllerSession(activity, activeControllerState, activeReceiverState)
                    }
                    LaunchedEffect(activeReceiver?.id, activeController?.id, activity.service) {
                        endIdleSession(activity, activeReceiverState, activeControllerState)
                    }

                    // The receiver role is checked first, so if both sessions are set, the
                    // receiver screen wins.
                    if (activeReceiver != null) {
                        ReceiverSessionScreen(
                            activeReceiver!!.controllerName,
                            devName(activeReceiver!!.deviceProfileId),
                            activity.hasPerm,
                            { activity.service?.stopAll() },
                            {
                                // Stops local output before revoking, so the device halts even
                                // while the revoke is in flight.
                                activity.service?.stopAll()
                                sessVm.revoke(activeReceiver!!.id)
                            },
                            { activity.permLauncher.launch(activity.requiredPerms().toTypedArray()) },
                        )
                    } else if (activeController != null) {
                        // The id is captured once, so every frame lambda below targets the session
                        // that was active when this screen was composed.
                        val id = activeController!!.id
                        val receiverName = activeController!!.receiverName
                        val deviceName = devName(activeController!!.deviceProfileId)
                        // Null when the session's profile id is not in the local catalog; the
                        // screen gets that null as it is.
                        val deviceProfile = activity.catalog.firstOrNull { it.id == activeController!!.deviceProfileId }
                        RemoteControlScreen(
                            receiverName,
                            deviceName,
                            deviceProfile,
                            { group, level ->
                                activity.service?.relayClient()?.sendFrame(id, SessionFrames.command(group, level))
                            },
                            { pattern ->
                                activity.service?.relayClient()?.sendFrame(id, SessionFrames.pattern(pattern))
                            },
                            {
                                activity.service?.relayClient()?.sendFrame(id, SessionFrames.stop())
                            },
                            {
                                // Ending sends a stop frame first, so the receiver halts before
                                // the session is revoked.
                                activity.service?.relayClient()?.sendFrame(id, SessionFrames.stop())
                                sessVm.revoke(id)
                            },
                        )
                    } else if (peer != null) {
                        // A non-blank nickname wins over the peer's own name.
                        val peerName = nicknames[peer.otherId]?.takeIf { it.isNotBlank() }
                            ?: peer.otherName.ifBlank { "Kişi" }
                        ChatThreadScreen(
                            peerName,
                            peer.id,
                            chatVm,
                            { chatPeerId = null },
                            { connVm.setNickname(peer.otherId, it) },
                        )
                    } else if (sub == Sub.Devices) {
                        // The devices list offers the current selection's id, which is null when
                        // nothing is selected.
                        DevicesScreen(
                            activity.catalog,
                            activity.selected?.id,
                            activity.hasPerm,
                            {
                                // Picking a device sets the selection, passes the profile to the
                                // service, stops any running output and then opens the control
                                // screen.
                                activity.selected = it
                                activity.service?.setProfile(it)
                                activity.service?.stopAll()
                                sub = Sub.Control
                            },
                            { activity.permLauncher.launch(activity.requiredPerms().toTypedArray()) },
                            { sub = Sub.None },
                        )
                    } else if (sub == Sub.Control) {
                        // Local control goes through the service with the selected profile; back
                        // from here returns to Devices, not None.
                        ControlScreen(
                            activity.selected,
                            activity.status,
                            activity.hasPerm,
                            { activity.permLauncher.launch(activity.requiredPerms().toTypedArray()) },
                            { label, hex -> activity.service?.sendCommand(label, hex) },
                            { activity.service?.startPattern(it) },
                            { activity.service?.stopAll() },
                            { sub = Sub.Devices },
                        )
                    } else if (sub != Sub.Connections) {
                        // Any remaining sub value, None included, shows the tabs; the panel and
                        // settings slots receive State objects so they can read current values.
                        MainTabs(
                            tab,
                            { tab = it },
                            connVm,
                            chatVm,
                            { sub = Sub.Connections },
                            { chatPeerId = it.id },
                            {
                                PanelContent(connectionCount, requestCount, subState, profileState)
                            },
                            {
                                SettingsContent(activity, versionName, vm, onCheckUpdate, profileState, lockEnabledState)
                            },
                        )
                    } else {
                        ConnectionsScreen(
                            connVm,
                            { otherId ->
                                val selected = activity.selected
                                // A session request needs a locally selected device; without one,
                                // only a notice is posted through the session view model.
                                if (selected == null) {
                                    sessVm.notify("Önce bir cihaz seç.")
                                } else {
                                    sessVm.requestSession(otherId, selected.id)
                                }
                            },
                            { sub = Sub.None },
                        )
                    }
                    // During a session, neither request dialog is composed; if incoming or
                    // pendingOutgoing is still non-null when the session ends, the dialog appears.
                    if (!inSession) {
                        incoming?.let { request ->
                            ConsentDialog(
                                request.controllerName,
                                devName(request.deviceProfileId),
                                { sessVm.accept(request.id) },
                                { sessVm.decline(request.id) },
                            )
                        }
                        pendingOutgoing?.let { request ->
                            PendingOutgoingDialog(
                                request.receiverName,
                                { sessVm.revoke(request.id) },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to "Cihaz" when no catalog entry matches; a null profileId finds a match only if
     * some catalog id is itself null.
     */
    private fun devName(profileId: String?): String =
        activity.catalog.firstOrNull { it.id == profileId }?.ad ?: "Cihaz"
}
