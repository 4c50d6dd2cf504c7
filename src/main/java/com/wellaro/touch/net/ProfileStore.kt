package com.wellaro.touch.net

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The user's identity and avatar, persisted locally:
 *   - email — account identifier; a change means "new user → fresh identity"
 *   - displayName — editable, decoupled from email
 *   - avatarEmoji / avatarColor — the avatar
 */
class ProfileStore(context: Context) {

    data class Profile(
        val email: String = "",
        val displayName: String = "",
        val avatarEmoji: String = DEFAULT_EMOJI,
        val avatarColor: Int = 0,
    )

    private val ds = context.applicationContext.profileDataStore

    /**
     * Missing keys map to defaults, so a cleared store emits an empty email and name,
     * DEFAULT_EMOJI and color 0.
     */
    val profile: Flow<Profile> = ds.data.map { p ->
        Profile(
            email = p[EMAIL].orEmpty(),
            displayName = p[NAME].orEmpty(),
            avatarEmoji = p[EMOJI] ?: DEFAULT_EMOJI,
            avatarColor = p[COLOR] ?: 0,
        )
    }

    /**
     * Entry/login. A different email from the stored one means a NEW account: the display name
     * drops back to the email prefix and the avatar resets. Same email keeps the existing identity.
     */
    suspend fun onLogin(email: String) {
        // Reading the old email and all the writes happen in one atomic edit, so other edits
        // cannot interleave.
        ds.edit { p ->
            val previous = p[EMAIL]
            // A blank or absent stored email counts as no earlier account, so a first login keeps
            // any avatar. The comparison is exact, so a case difference counts as a new account.
            val accountChanged = !previous.isNullOrBlank() && p[EMAIL] != email
            p[EMAIL] = email
            if (accountChanged || p[NAME].isNullOrBlank()) p[NAME] = email.substringBefore("@")
            if (accountChanged) {
                p.remove(EMOJI)
                p.remove(COLOR)
            }
        }
    }

    /**
     * Registration: email AND display name replaced wholesale.
     */
    suspend fun onRegister(email: String, displayName: String) {
        // Avatar keys are left as they are.
        ds.edit { p ->
            p[EMAIL] = email
            p[NAME] = displayName
        }
    }

    suspend fun setDisplayName(name: String) { ds.edit { it[NAME] = name } }

    suspend fun setAvatar(emoji: String, color: Int) {
        ds.edit {
            it[EMOJI] = emoji
            it[COLOR] = color
        }
    }

    /** Wipes everything stored in the profile. */
    suspend fun clear() {
        ds.edit { it.clear() }
    }

    companion object {
        const val DEFAULT_EMOJI = "✦"  // used when no avatar emoji is stored
        private val EMAIL = stringPreferencesKey("email")
        private val NAME = stringPreferencesKey("name")
        private val EMOJI = stringPreferencesKey("avatar_emoji")
        private val COLOR = intPreferencesKey("avatar_color")
    }
}
