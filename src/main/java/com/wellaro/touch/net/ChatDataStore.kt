package com.wellaro.touch.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** One DataStore per process for the chat's local data (nicknames, opened threads). */
internal val Context.chatDataStore: DataStore<Preferences> by preferencesDataStore(name = "wellaro_chat")
