/*
 * Keeps chat nicknames and opened thread ids in a preferences DataStore and exposes both as flows
 * that emit again on every stored change. Nicknames are one JSON object string from user id to
 * name, and opened threads are one comma-joined id string. Each write reads the current value
 * inside the edit block, changes it and writes it back.
 */
package com.wellaro.touch.net

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Локальное хранилище чата: никнеймы собеседников и открытые потоки.
 */
class ChatLocalStore(context: Context) {
    private val ds = context.applicationContext.chatDataStore

    val nicknames: Flow<Map<String, String>> = ds.data.map { parseMap(it[NICKS]) }

    val openedThreads: Flow<Set<String>> = ds.data.map {
        (it[OPENED] ?: "").split(",").filter { s -> s.isNotBlank() }.toSet()
    }

    suspend fun setNickname(userId: String, name: String) {
        ds.edit { prefs ->
            val map = parseMap(prefs[NICKS]).toMutableMap()
            // A blank name deletes the entry, and any other name is trimmed, so "  Ann " is stored
            // as "Ann".
            if (name.isBlank()) map.remove(userId) else map[userId] = name.trim()
            val json = JSONObject()
            for ((k, v) in map) json.put(k, v)
            prefs[NICKS] = json.toString()
        }
    }

    // Открытый поток храним глобально, без привязки к аккаунту.
    suspend fun openThread(connId: String) {
        ds.edit { prefs ->
            val set = (prefs[OPENED] ?: "").split(",").filter { it.isNotBlank() }.toMutableSet()
            set.add(connId)
            prefs[OPENED] = set.joinToString(",")
        }
    }

    suspend fun clear() {
        // Removes every key in this store, so nicknames and opened threads are both lost.
        ds.edit { it.clear() }
    }

    private fun parseMap(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            buildMap {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    put(k, obj.getString(k))
                }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    companion object {
        private val NICKS = stringPreferencesKey("nicknames")
        private val OPENED = stringPreferencesKey("opened_threads")
    }
}
