package com.belbenix.multiplayer.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A favourite, keyed by content id alone (a later toggle with the same id replaces or removes it).
 * `contentType` holds the name of a `ContentType` constant; `addedAt` is epoch milliseconds.
 */
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val contentId: String,
    val contentType: String,
    val title: String,
    val imageUrl: String?,
    val addedAt: Long,
)
