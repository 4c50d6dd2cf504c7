package com.wellaro.touch.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.wellaro.touch.control.SessionController
import com.wellaro.touch.net.Net
import com.wellaro.touch.net.RelayClient
import com.wellaro.touch.net.RelayState
import com.wellaro.touch.net.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bound service: sends the selected device's commands as BLE advertisements and holds the relay
 * connection for remote sessions.
 */
@SuppressLint("MissingPermission")
class AdvertiserService : Service() {
    inner class LocalBinder : Binder() { val service: AdvertiserService get() = this@AdvertiserService }

    // The setter gets another JVM name so it does not clash with setProfile().
    @set:JvmName("assignProfile")
    var profile: DeviceProfile? = null
    var onState: ((String) -> Unit)? = null
    var onRelayState: ((RelayState) -> Unit)? = null
    var onRelayAuthExpired: (() -> Unit)? = null

    private val binder = LocalBinder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var relay: RelayClient? = null
    // The running pattern, or the pending end of advertising after a stop frame.
    private var outJob: Job? = null
    private var heartbeatJob: Job? = null
    private var receiverId: String? = null
    private var controllerId: String? = null

    // One callback per channel; a channel's new advertisement first stops its previous one.
    private val channels = List(2) {
        object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) { onState?.invoke("Yayın başlatılamadı ($errorCode)") }
        }
    }
    private val settings = AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        .setConnectable(false)
        .build()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        outJob?.cancel()
        silence()
        relay?.stop()
        nm()?.cancel(NOTIF_ID)
        scope.cancel()
        super.onDestroy()
    }

    fun setProfile(p: DeviceProfile?) { profile = p }

    fun sendCommand(ad: String, hex: String) {
        outJob?.cancel()
        if (advertise(hex)) onState?.invoke(ad)
    }

    /** Loops the steps, each on air for its `sure` ms, until another command or a stop. */
    fun startPattern(p: CustomPattern) {
        outJob?.cancel()
        val steps = p.adimlar
        if (steps.isEmpty() || !advertise(steps[0].hex)) return
        onState?.invoke(p.ad)
        outJob = scope.launch {
            var i = 0
            do {
                delay(steps[i].sure.coerceAtLeast(1))
                i = (i + 1) % steps.size
            } while (advertise(steps[i].hex))
        }
    }

    /** Sends the profile's stop frame, keeps it on air for a moment, then ends advertising. */
    fun stopAll() {
        outJob?.cancel()
        if (!advertise(null)) return
        onState?.invoke("Durduruldu")
        outJob = scope.launch { delay(DUR_MS); silence() }
    }

    fun connectRelay() {
        val r = relay ?: RelayClient(Net.http, scope, { TokenStore(this).get() }).also { r ->
            // The relay drops messages sent without a socket, so sessions are joined again on
            // every (re)connect.
            r.onState = { s -> onRelayState?.invoke(s); if (s == RelayState.Connected) ids().forEach { r.join(it) } }
            r.onAuthExpired = { onRelayAuthExpired?.invoke() }
            r.onFrame = { sid, payload -> if (sid == receiverId) SessionController.handleFrame(profile, payload, this) }
            relay = r
        }
        r.start()
    }

    fun disconnectRelay() { relay?.stop() }

    fun relayClient(): RelayClient? = relay

    fun beginReceiverSession(id: String) { receiverId = id; joinSession(id) }

    fun beginControllerSession(id: String) { controllerId = id; joinSession(id) }

    fun endSession() {
        // Nothing to end (e.g. at start): output that local control runs is left alone.
        if (ids().isEmpty()) return
        receiverId = null
        controllerId = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        stopAll()
        nm()?.cancel(NOTIF_ID)
    }

    private fun ids() = listOfNotNull(receiverId, controllerId)

    private fun joinSession(id: String) {
        relay?.join(id)
        if (heartbeatJob?.isActive != true) heartbeatJob = scope.launch {
            while (true) { delay(HEARTBEAT_MS); ids().forEach { relay?.heartbeat(it) } }
        }
        // Ongoing notification while a session runs; skipped without the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) return
        val nm = nm() ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Uzak bağlantı", NotificationManager.IMPORTANCE_LOW))
        nm.notify(NOTIF_ID, Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Uzak bağlantı etkin")
            .setContentText(if (receiverId != null) "Cihazın uzaktan kontrol ediliyor" else "Uzaktaki cihazı kontrol ediyorsun")
            .setOngoing(true)
            .build())
    }

    /**
     * Advertises [hex] (null: the profile's dur frame) as manufacturer data under the profile's
     * companyId, frame = prefix + command bytes; a "cift-kanal" profile also sends
     * Protocol.deriveChannel2 of it on the second channel (with its second prefix if it has one).
     * False, with the reason as status, when nothing could be sent.
     */
    private fun advertise(hex: String?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_ADVERTISE)) return fail("Bluetooth izni yok")
        val adv = advertiser() ?: return fail("Bluetooth kapalı")
        val p = profile ?: return fail("Cihaz seçilmedi")
        val cmd = hex ?: p.dur
        val frames = listOf(cmd) + if (p.protokolAilesi == "cift-kanal") listOf(Protocol.deriveChannel2(cmd)) else emptyList()
        channels.forEachIndexed { i, cb ->
            adv.stopAdvertising(cb)
            val h = frames.getOrNull(i) ?: return@forEachIndexed
            val prefix = p.onekler.getOrNull(i) ?: p.onekler.firstOrNull().orEmpty()
            val data = AdvertiseData.Builder()
                .addManufacturerData(p.companyId, Protocol.hexToBytes(prefix) + Protocol.hexToBytes(h))
                .build()
            adv.startAdvertising(settings, data, cb)
        }
        return true
    }

    private fun silence() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(Manifest.permission.BLUETOOTH_ADVERTISE)) return
        advertiser()?.let { adv -> channels.forEach { adv.stopAdvertising(it) } }
    }

    private fun advertiser(): BluetoothLeAdvertiser? =
        getSystemService(BluetoothManager::class.java)?.adapter?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser

    private fun nm() = getSystemService(NotificationManager::class.java)

    private fun granted(perm: String) = checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    private fun fail(why: String): Boolean { onState?.invoke(why); return false }

    private companion object {
        const val CHANNEL = "session"
        const val NOTIF_ID = 1
        const val HEARTBEAT_MS = 10_000L
        const val DUR_MS = 500L
    }
}
