package com.belbenix.multiplayer.data.local.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    /** Every favourite, newest first; emits again on each change. */
    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<FavoriteEntity>>

    /** Ids of every favourite, whatever its type. */
    @Query("SELECT contentId FROM favorites")
    suspend fun getAllIds(): List<String>

    /** Favourites of one `ContentType` name, newest first. */
    @Query("SELECT * FROM favorites WHERE contentType = :type ORDER BY addedAt DESC")
    suspend fun getByType(type: String): List<FavoriteEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE contentId = :contentId)")
    suspend fun isFavorite(contentId: String): Boolean

    /** Adds the favourite, replacing any row with the same content id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE contentId = :contentId")
    suspend fun delete(contentId: String)
}
