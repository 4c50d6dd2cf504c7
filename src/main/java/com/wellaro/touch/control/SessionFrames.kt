/*
 * Builds the JSON control frames that SessionController.handleFrame dispatches on by their op key.
 */
package com.wellaro.touch.control

import org.json.JSONObject

/** Builders for the control frames read by [SessionController.handleFrame]. */
object SessionFrames {
    /**
     * Group must be hazirDesenler, yogunluk or led, and index must fall in that list, or
     * handleFrame ignores the frame.
     */
    fun command(group: String, index: Int): JSONObject =
        JSONObject().put("op", "command").put("group", group).put("index", index)

    fun pattern(index: Int): JSONObject = JSONObject().put("op", "pattern").put("index", index)

    fun stop(): JSONObject = JSONObject().put("op", "stop")
}
