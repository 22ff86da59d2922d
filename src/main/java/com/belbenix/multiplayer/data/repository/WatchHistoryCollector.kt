/*
 * Sits between a flow of stored watch-history rows and a downstream collector, converting each
 * emitted batch to domain items.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.data.local.room.WatchHistoryEntity
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryCollector(
    private val collector: FlowCollector<List<WatchHistoryItem>>,
    private val repository: CatalogRepository
) : FlowCollector<List<WatchHistoryEntity>> {
    override suspend fun emit(value: List<WatchHistoryEntity>) {
        collector.emit(with(repository) { value.map { it.toDomain() } })
    }
}
