package com.belbenix.multiplayer.data.local.room

import androidx.room.Dao
import androidx.room.Query

@Dao
interface CatalogCacheDao {
    /** Deletes every cached catalog row. */
    @Query("DELETE FROM catalog_cache")
    suspend fun clearAll()
}
