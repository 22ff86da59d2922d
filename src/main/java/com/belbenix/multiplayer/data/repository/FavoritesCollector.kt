/*
 * Sits between a flow of stored favorite rows and a downstream collector, converting each emitted
 * batch to domain items.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.data.local.room.FavoriteEntity
import com.belbenix.multiplayer.domain.model.FavoriteItem
import kotlinx.coroutines.flow.FlowCollector

class FavoritesCollector(
    private val collector: FlowCollector<List<FavoriteItem>>,
    private val repository: CatalogRepository
) : FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        collector.emit(with(repository) { value.map { it.toDomain() } })
    }
}
