package com.belbenix.multiplayer.data.local.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cached catalog payload under a key. The catalog lists themselves are cached in files
 * (`CatalogFileCache`); this table is only ever cleared, on logout and on account or DNS changes.
 */
@Entity(tableName = "catalog_cache")
data class CatalogCacheEntity(
    @PrimaryKey val key: String,
    val payload: String,
    val updatedAt: Long,
)
