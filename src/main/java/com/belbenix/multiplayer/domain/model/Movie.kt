/*
 * Holds one movie's catalog details plus the user's favorite flag and watch position as an
 * immutable, serializable value.
 */
package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.Serializable

/**
 * Only id and name are non-null text; the three Long fields default to zero and isFavorite to
 * false when not given.
 */
@Serializable
data class Movie(
    val id: String,
    val name: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val categoryId: String?,
    val year: String?,
    val rating: String?,
    val duration: String?,
    val plot: String?,
    val genre: String?,
    val director: String?,
    val cast: String?,
    val containerExtension: String?,
    val directSource: String?,
    val isFavorite: Boolean = false,
    val watchProgressMs: Long = 0L,
    val watchDurationMs: Long = 0L,
    val catalogUpdatedAt: Long = 0L
)
