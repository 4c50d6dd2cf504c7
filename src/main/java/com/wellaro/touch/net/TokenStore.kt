/*
 * Keeps one string token in a preferences DataStore on the device. get reads the first snapshot of
 * the stored data, set writes the key and clear removes it.
 */
package com.wellaro.touch.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "wellaro_token")

/** Oturum token'ı, cihazda saklanır. */
class TokenStore(context: Context) {
    private val ds = context.applicationContext.tokenDataStore

    // Returns null when no token has been set, or after clear.
    suspend fun get(): String? = ds.data.first()[TOKEN]

    suspend fun set(token: String) { ds.edit { it[TOKEN] = token } }

    suspend fun clear() { ds.edit { it.remove(TOKEN) } }

    companion object { private val TOKEN = stringPreferencesKey("token") }
}
