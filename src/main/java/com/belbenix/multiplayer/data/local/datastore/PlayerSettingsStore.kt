package com.belbenix.multiplayer.data.local.datastore

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belbenix.multiplayer.domain.model.AspectMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// One DataStore per file and process, as DataStore requires.
private val Context.playerSettingsPreferences by preferencesDataStore("player_settings")

/** Player settings in a preferences DataStore; unset or unknown values read as the defaults. */
class PlayerSettingsStore(context: Context) {
    private val store = context.applicationContext.playerSettingsPreferences
    private val updates = Mutex()

    val settings: Flow<PlayerSettings> = store.data.map { prefs ->
        val defaults = PlayerSettings()
        PlayerSettings(
            autoResume = prefs[AUTO_RESUME] ?: defaults.autoResume,
            autoplayNextEpisode = prefs[AUTOPLAY_NEXT] ?: defaults.autoplayNextEpisode,
            hardwareAcceleration = prefs[HARDWARE] ?: defaults.hardwareAcceleration,
            showWatchedMarkers = prefs[WATCHED_MARKERS] ?: defaults.showWatchedMarkers,
            defaultAspect = AspectMode.entries.firstOrNull { it.name == prefs[ASPECT] } ?: defaults.defaultAspect,
            controlsTimeoutSec = prefs[CONTROLS_TIMEOUT] ?: defaults.controlsTimeoutSec,
        )
    }

    suspend fun current(): PlayerSettings = settings.first()

    /**
     * Reads, transforms and writes under one lock. The transform runs in the caller's coroutine
     * context, not inside DataStore.edit, because callers touch the main-thread PlayerManager from it.
     */
    suspend fun update(transform: (PlayerSettings) -> PlayerSettings) {
        updates.withLock {
            val next = transform(current())
            store.edit { prefs -> next.writeTo(prefs) }
        }
    }

    private fun PlayerSettings.writeTo(prefs: MutablePreferences) {
        prefs[AUTO_RESUME] = autoResume
        prefs[AUTOPLAY_NEXT] = autoplayNextEpisode
        prefs[HARDWARE] = hardwareAcceleration
        prefs[WATCHED_MARKERS] = showWatchedMarkers
        prefs[ASPECT] = defaultAspect.name
        prefs[CONTROLS_TIMEOUT] = controlsTimeoutSec
    }

    private companion object {
        val AUTO_RESUME = booleanPreferencesKey("auto_resume")
        val AUTOPLAY_NEXT = booleanPreferencesKey("autoplay_next_episode")
        val HARDWARE = booleanPreferencesKey("hardware_acceleration")
        val WATCHED_MARKERS = booleanPreferencesKey("show_watched_markers")
        val ASPECT = stringPreferencesKey("default_aspect")
        val CONTROLS_TIMEOUT = intPreferencesKey("controls_timeout_sec")
    }
}
