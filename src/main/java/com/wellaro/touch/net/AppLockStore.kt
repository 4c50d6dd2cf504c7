/*
 * Persists an app PIN lock in a Preferences DataStore: setPin stores a random salt and the SHA-256
 * of salt plus PIN and turns the lock on, and verify recomputes that hash from the stored salt to
 * compare. A failed-attempt counter lives in the same store, and disable clears every key at once,
 * so the lock flag, credentials and counter all go together.
 */
package com.wellaro.touch.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.security.MessageDigest
import java.security.SecureRandom

private val Context.lockDataStore: DataStore<Preferences> by preferencesDataStore(name = "wellaro_lock")

/** 비번 잠금 — PIN 은 salt+SHA-256 해시로 저장. */
class AppLockStore(context: Context) {
    private val ds = context.applicationContext.lockDataStore
    val enabled: Flow<Boolean> = ds.data.map { it[ENABLED] ?: false }

    suspend fun isEnabled(): Boolean = enabled.first()

    suspend fun setPin(pin: String) {
        // A new 16-byte salt on each call, stored as 32 hex characters, so setting the same PIN
        // twice gives different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        ds.edit { it[SALT] = salt; it[HASH] = hash(pin, salt); it[ENABLED] = true }
    }

    suspend fun verify(pin: String): Boolean {
        val p = ds.data.first()
        // With no PIN ever set, or after disable, every input is rejected.
        val salt = p[SALT] ?: return false
        val hash = p[HASH] ?: return false
        return hash == hash(pin, salt)
    }

    suspend fun disable() { ds.edit { it.clear() } }

    // PIN 입력 실패 카운트.
    suspend fun failCount(): Int = ds.data.first()[FAILS] ?: 0
    // The read and the increment happen inside one edit transaction, so failures recorded
    // concurrently are not lost.
    suspend fun recordFail() { ds.edit { it[FAILS] = (it[FAILS] ?: 0) + 1 } }
    suspend fun resetFails() { ds.edit { it[FAILS] = 0 } }

    private fun hash(pin: String, saltHex: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest((saltHex + pin).toByteArray())
        return h.toHex()
    }
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    companion object {
        private val ENABLED = booleanPreferencesKey("enabled")
        private val HASH = stringPreferencesKey("pin_hash")
        private val SALT = stringPreferencesKey("pin_salt")
        private val FAILS = intPreferencesKey("fail_count")
    }
}
