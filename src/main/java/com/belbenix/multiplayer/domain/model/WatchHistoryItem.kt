/*
 * Stores a content item's playback progress and duration in milliseconds, with parent, season and
 * episode fields defaulting to null.
 */
package com.belbenix.multiplayer.domain.model

data class WatchHistoryItem(
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val imageUrl: String?,
    val progressMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val parentId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
)
