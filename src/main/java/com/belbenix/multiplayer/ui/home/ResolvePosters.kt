package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.Movie
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Resolves a batch of movies concurrently, then awaits the results in batch
 * order.
 */
internal suspend fun resolvePosters(batch: List<Movie>, repository: CatalogRepository): List<HomePoster?> =
    coroutineScope {
        // Every request starts before any await, so total time is roughly the slowest movie.
        // Output order matches the batch order.
        batch.map { movie -> async { resolvePoster(movie, repository) } }.map { it.await() }
    }
