/*
 * Describes one catalog series as an immutable, kotlinx-serializable value that pairs catalog
 * metadata with the user's favorite flag and watch progress.
 */
package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.Serializable

/**
 * Nullable metadata has no defaults and must be passed explicitly; only the favorite, progress and
 * catalog-timestamp fields default to false or zero.
 */
@Serializable
data class SeriesItem(
    val id: String,
    val name: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val categoryId: String?,
    val year: String?,
    val rating: String?,
    val plot: String?,
    val genre: String?,
    val director: String?,
    val cast: String?,
    val isFavorite: Boolean = false,
    val watchProgressMs: Long = 0,
    val watchDurationMs: Long = 0,
    val catalogUpdatedAt: Long = 0
)
