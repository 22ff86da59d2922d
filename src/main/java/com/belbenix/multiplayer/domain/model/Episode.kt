/*
 * Holds one series episode, tied to its series by seriesId, with nullable media details and watch
 * progress fields defaulting to zero.
 */
package com.belbenix.multiplayer.domain.model

data class Episode(
    val id: String,
    val seriesId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val plot: String?,
    val imageUrl: String?,
    val duration: String?,
    val containerExtension: String?,
    val directSource: String?,
    val watchProgressMs: Long = 0,
    val watchDurationMs: Long = 0
)
