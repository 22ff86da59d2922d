package com.belbenix.multiplayer.core.player

import com.belbenix.multiplayer.domain.model.PlaybackRequest

/** Receives the position of non-live, non-restricted playback, about every 10 s and on pause or stop. */
fun interface WatchProgressCallback {
    fun onProgress(request: PlaybackRequest, positionMs: Long, durationMs: Long)
}
