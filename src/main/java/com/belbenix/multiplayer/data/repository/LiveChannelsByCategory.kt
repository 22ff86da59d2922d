/*
 * Resolves the live channel list for a category id. "recent" is built from watch history and
 * "favorites" from Room favourite ids. Any other id, null included, loads through
 * LiveChannelsLoader on the IO dispatcher. Each of those channels is registered with
 * AdultContentGuard, and its favourite flag is set from the Room ids.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

internal class LiveChannelsByCategory(
    private val categoryId: String?,
    private val repository: CatalogRepository,
    private val forceRefresh: Boolean,
) : suspend (CoroutineScope) -> List<LiveChannel> {

    /**
     * The "recent_live:" prefix is stripped so that history ids match channel ids. Restricted
     * channels are filtered out here rather than registered.
     */
    override suspend fun invoke(scope: CoroutineScope): List<LiveChannel> =
        if (categoryId == "recent") {
            // Distinct live channel ids from the watch history, at most 50.
            val recentIds = repository.observeWatchHistory(ContentType.LIVE)
                .first()
                .sortedWith(LiveHistoryRecencyOrder())
                .map { it.contentId.removePrefix("recent_live:") }
                .distinct()
                .take(50)
            // Keep only recent entries present in the channel catalog, in history order.
            repository.getLiveCategories(forceRefresh)
            // Channels from every category (null id) are fetched so a recent channel can be found
            // wherever it lives. A history id with no matching channel is dropped, so every kept
            // id has an index in recentIds.
            repository.getLiveChannels(categoryId = null, forceRefresh = forceRefresh)
                .filter { it.id in recentIds && !AdultContentGuard.isRestricted(
                    PlaybackRequest(it.id, ContentType.LIVE, it.name, null, null),
                ) }
                .sortedWith(LiveChannelHistoryOrder(recentIds))
        } else {
            // Favourite ids come from Room and mark the matching channels.
            val favoriteIds = repository.favoriteDao.getAllIds().toSet()
            // Favourites load every channel and keep those whose id is stored in Room. These
            // channels skip AdultContentGuard registration.
            if (categoryId == "favorites") {
                repository.getLiveChannels(categoryId = null, forceRefresh = forceRefresh)
                    .filter { it.id in favoriteIds }
                    .map { it.copy(isFavorite = true) }
            } else {
                // A null categoryId gives the key "live_streams_" for the all-channels list. The
                // loader still receives the raw null, so the request leaves out category_id.
                val key = "live_streams_${categoryId.orEmpty()}"
                withContext(
                    Dispatchers.IO,
                    LiveChannelsLoader(
                        repository,
                        key,
                        forceRefresh,
                        repository,
                        favoriteIds,
                        categoryId,
                    ),
                ).onEach { AdultContentGuard.register(ContentType.LIVE, it.id, it.categoryId, it.name) }
                    .map { it.copy(isFavorite = it.id in favoriteIds) }
            }
        }
}
