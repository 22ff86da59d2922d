/*
 * Adapts the Room favourites flow into a flow of FavoriteItem lists: nothing runs until
 * collection, and then every list the upstream emits is handed to a FavoritesCollector built with
 * the repository.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.data.local.room.FavoriteEntity
import com.belbenix.multiplayer.domain.model.FavoriteItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoritesFlow(
    private val upstream: Flow<List<FavoriteEntity>>,
    private val repository: CatalogRepository
) : Flow<List<FavoriteItem>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteItem>>) {
        upstream.collect(FavoritesCollector(collector, repository))
    }
}
