package com.wellaro.touch.control

import com.wellaro.touch.ble.AdvertiserService
import com.wellaro.touch.ble.DeviceProfile
import org.json.JSONObject

object SessionController {

    /**
     * Applies one control frame: starts a custom pattern, sends a named command, or stops.
     * Everything resolves against the loaded [profile] by index, so an unknown op, group or
     * index is a no-op.
     */
    fun handleFrame(profile: DeviceProfile?, payload: JSONObject, service: AdvertiserService) {
        // With no profile loaded, even stop is ignored.
        val p = profile ?: return
        when (payload.optString("op")) {
            "stop" -> service.stopAll()
            "pattern" -> {
                // A missing index reads as -1, which getOrNull turns into null, dropping the
                // frame.
                val pattern = p.ozelDesenler.getOrNull(payload.optInt("index", -1)) ?: return
                service.startPattern(pattern)
            }
            "command" -> {
                // An unknown group gives an empty list, so every index misses.
                val list = when (payload.optString("group")) {
                    "hazirDesenler" -> p.hazirDesenler
                    "yogunluk" -> p.yogunluk
                    "led" -> p.led
                    else -> emptyList()
                }
                val cmd = list.getOrNull(payload.optInt("index", -1)) ?: return
                service.sendCommand(cmd.ad, cmd.hex)
            }
        }
    }
}
