package com.belbenix.multiplayer.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    @Query("SELECT * FROM watch_history WHERE contentId = :contentId")
    suspend fun get(contentId: String): WatchHistoryEntity?

    /** Every entry, most recently updated first; emits again on each change. */
    @Query("SELECT * FROM watch_history ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<WatchHistoryEntity>>

    /** Entries of one `ContentType` name, most recently updated first. */
    @Query("SELECT * FROM watch_history WHERE contentType = :type ORDER BY updatedAt DESC")
    fun observeByType(type: String): Flow<List<WatchHistoryEntity>>

    /** Saves the entry, replacing the previous position of the same content id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: WatchHistoryEntity)

    @Query("DELETE FROM watch_history")
    suspend fun clearAll()
}
