package com.belbenix.multiplayer.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The last saved position of one item, keyed by content id, so each save overwrites the previous
 * one. Position and length are milliseconds, `updatedAt` is epoch milliseconds; `contentType` holds
 * the name of a `ContentType` constant. For an episode, `parentId` is its series id and the season
 * and episode numbers are set; otherwise they are null.
 */
@Entity(tableName = "watch_history")
data class WatchHistoryEntity(
    @PrimaryKey val contentId: String,
    val contentType: String,
    val title: String,
    val imageUrl: String?,
    val progressMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val parentId: String?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
)
