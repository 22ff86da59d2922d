package com.belbenix.multiplayer.data.local.room

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The app's Room database (`multiplayer.db`): favourites, watch history and the vestigial catalog
 * cache table. No schema is exported and no migrations exist; the builder falls back to a
 * destructive migration.
 */
@Database(
    entities = [FavoriteEntity::class, WatchHistoryEntity::class, CatalogCacheEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class MultiPlayerDatabase : RoomDatabase() {
    abstract fun catalogCacheDao(): CatalogCacheDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun watchHistoryDao(): WatchHistoryDao
}
