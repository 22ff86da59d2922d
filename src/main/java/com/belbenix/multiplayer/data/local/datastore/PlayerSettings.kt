package com.belbenix.multiplayer.data.local.datastore

import com.belbenix.multiplayer.domain.model.AspectMode

/**
 * Player preferences. With autoResume off, resumable content first asks whether to resume; the
 * controls hide after controlsTimeoutSec (the settings cycle 5, 10 and 15).
 */
data class PlayerSettings(
    val autoResume: Boolean = false,
    val autoplayNextEpisode: Boolean = true,
    val hardwareAcceleration: Boolean = true,
    val showWatchedMarkers: Boolean = true,
    val defaultAspect: AspectMode = AspectMode.FIT,
    val controlsTimeoutSec: Int = 10,
)
