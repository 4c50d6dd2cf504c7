/*
 * Provides the preferences DataStore, file "wellaro_profile", which ProfileStore reads and edits
 * for the saved profile.
 */
package com.wellaro.touch.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate, so one DataStore instance serves the whole process.
 */
internal val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "wellaro_profile")
