/*
 * Builds the series list for one category id. new_additions, recent and favorites are handled as
 * virtual categories. Other ids, or null, are loaded through SeriesLoader on the IO dispatcher,
 * then registered with AdultContentGuard and given favourite and progress values from Room.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.domain.model.SeriesItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal class SeriesByCategory(
    private val categoryId: String?,
    private val repository: CatalogRepository,
    private val forceRefresh: Boolean,
) : suspend (CoroutineScope) -> List<SeriesItem> {

    override suspend fun invoke(scope: CoroutineScope): List<SeriesItem> {
        if (categoryId == "new_additions") {
            // Keeps only series with a catalogUpdatedAt above zero, newest first, and at most 200
            // of them.
            return repository.getSeries(null, forceRefresh)
                .filter { it.catalogUpdatedAt > 0L }
                .sortedWith(SeriesCatalogRecencyOrder())
                .take(200)
        }
        if (categoryId == "recent") {
            // Recent series come from episode history: the parent ids of the newest episodes,
            // distinct, at most 50, newest first.
            val recentParentIds = repository.observeWatchHistory(ContentType.EPISODE)
                .first()
                .sortedWith(EpisodeHistoryRecencyOrder())
                .mapNotNull { it.parentId }
                .distinct()
                .take(50)
            // Result is not used; only the call itself matters here.
            repository.getSeriesCategories(forceRefresh)
            return repository.getSeries(null, forceRefresh)
                .filter {
                    it.id in recentParentIds &&
                        !AdultContentGuard.isRestricted(PlaybackRequest(it.id, ContentType.SERIES, it.name, null, null))
                }
                .sortedWith(SeriesHistoryOrder(recentParentIds))
        }
        val favorites = repository.favoriteDao.getAllIds().toSet()
        // Groups episode rows by series id, and a series takes its progress from its most recently
        // updated episode.
        val historyByParent = repository.watchHistoryDao.observeByType("EPISODE").first().groupBy { it.parentId }
        if (categoryId == "favorites") {
            // Favourites are built from stored rows only, with progress 0 when no episode was
            // watched.
            return repository.favoriteDao.getByType("SERIES").map { e ->
                val progress = historyByParent[e.contentId]?.maxByOrNull { it.updatedAt }
                SeriesItem(
                    e.contentId, e.title, e.imageUrl, null, "favorites",
                    null, null, null, null, null, null,
                    true, progress?.progressMs ?: 0L, progress?.durationMs ?: 0L
                )
            }
        }
        // A null categoryId gives the key series_, the all-series list.
        return withContext(
            Dispatchers.IO,
            SeriesLoader(
                repository, "series_${categoryId.orEmpty()}", forceRefresh, repository, favorites, categoryId
            )
        ).onEach { AdultContentGuard.register(ContentType.SERIES, it.id, it.categoryId, it.name) }.map { item ->
            val progress = historyByParent[item.id]?.maxByOrNull { it.updatedAt }
            // Progress here always comes from history and is 0 when none exists, unlike movies,
            // which keep the loader's value.
            item.copy(isFavorite = item.id in favorites, watchProgressMs = progress?.progressMs ?: 0L, watchDurationMs = progress?.durationMs ?: 0L)
        }
    }
}
