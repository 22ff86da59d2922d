/*
 * Wraps a Room watch history flow as a Flow of WatchHistoryItem lists. Each collect subscribes to
 * upstream once and passes every emission to a WatchHistoryCollector built with the downstream
 * collector and repository.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.data.local.room.WatchHistoryEntity
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryFlow(
    private val upstream: Flow<List<WatchHistoryEntity>>,
    private val repository: CatalogRepository
) : Flow<List<WatchHistoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<WatchHistoryItem>>) {
        upstream.collect(WatchHistoryCollector(collector, repository))
    }
}
