/*
 * Builds the movie list for one category id. The ids new_additions, recent and favorites are
 * virtual categories assembled from getMovies, watch history and favourites. Any other id, or
 * null, is a panel category loaded through MoviesLoader on the IO dispatcher. Each movie from that
 * loader is registered with AdultContentGuard and then overlaid with current favourite and
 * progress data from Room.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal class MoviesByCategory(
    private val categoryId: String?,
    private val repository: CatalogRepository,
    private val forceRefresh: Boolean,
) : suspend (CoroutineScope) -> List<Movie> {

    override suspend fun invoke(scope: CoroutineScope): List<Movie> {
        // These are the newest catalog entries across all categories: only movies with
        // catalogUpdatedAt above zero, and at most 200 of them.
        if (categoryId == "new_additions") {
            return repository.getMovies(null, forceRefresh)
                .filter { it.catalogUpdatedAt > 0L }
                .sortedWith(MovieCatalogRecencyOrder())
                .take(200)
        }
        if (categoryId == "recent") {
            // Takes the ids of the 50 most recently watched distinct movies, newest first, and
            // MovieHistoryOrder keeps that order below.
            val history = repository.observeWatchHistory(ContentType.MOVIE).first()
                .sortedWith(MovieHistoryRecencyOrder())
                .mapNotNull { it.contentId }
                .distinct()
                .take(50)
            // Categories are loaded first; the result itself is not used here.
            repository.getMovieCategories(forceRefresh)
            val movies = repository.getMovies(null, forceRefresh)
            return movies.filter {
                // Movies whose playback request AdultContentGuard restricts are left out of the
                // recent list.
                it.id in history && !AdultContentGuard.isRestricted(
                    PlaybackRequest(it.id, ContentType.MOVIE, it.name, null, null)
                )
            }
                .sortedWith(MovieHistoryOrder(history))
        }
        val favoriteIds = repository.favoriteDao.getAllIds().toSet()
        // Maps each contentId to the pair (progressMs, durationMs), and when a contentId appears
        // more than once the last row wins.
        val watchProgressById = repository.watchHistoryDao.observeByType("MOVIE").first()
            .associate { it.contentId to (it.progressMs to it.durationMs) }
        if (categoryId == "favorites") {
            // Favourites are built from stored rows only, without panel data, with progress taken
            // from watchProgressById or 0 when never watched.
            return repository.favoriteDao.getByType("MOVIE").map {
                val history = watchProgressById[it.contentId]
                Movie(
                    it.contentId,
                    it.title,
                    it.imageUrl,
                    null,
                    "favorites",
                    null, null, null, null, null, null, null, null, null,
                    true,
                    history?.first ?: 0L,
                    history?.second ?: 0L
                )
            }
        }
        // A null categoryId gives the key movies_, the all-movies list.
        val cacheKey = "movies_${categoryId ?: ""}"
        val list = withContext(
            Dispatchers.IO,
            MoviesLoader(
                repository, cacheKey, forceRefresh, repository, favoriteIds, watchProgressById, categoryId
            )
        )
        list.forEach { AdultContentGuard.register(ContentType.MOVIE, it.id, it.categoryId, it.name) }
        // Overlays current favourites and progress, because a cached list keeps the values from
        // when it was written; progress keeps the loader's value when Room has none.
        return list.map {
            it.copy(
                isFavorite = it.id in favoriteIds,
                watchProgressMs = watchProgressById[it.id]?.first ?: it.watchProgressMs,
                watchDurationMs = watchProgressById[it.id]?.second ?: it.watchDurationMs
            )
        }
    }
}
