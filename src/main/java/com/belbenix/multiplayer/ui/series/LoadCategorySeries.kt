/*
 * A suspend function that loads one category's series from the view model's catalog repository,
 * optionally forcing a refresh, with duplicate ids removed.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.SeriesItem
import kotlinx.coroutines.CoroutineScope

internal class LoadCategorySeries(
    private val viewModel: SeriesViewModel,
    private val categoryId: String,
    private val forceRefresh: Boolean
) : suspend (CoroutineScope) -> List<SeriesItem> {
    override suspend fun invoke(scope: CoroutineScope): List<SeriesItem> {
        // The category "all" is passed on as null, so the repository gets no category filter.
        val categoryIdFilter = if (categoryId == "all") null else categoryId
        return viewModel.catalogRepository.getSeries(categoryIdFilter, forceRefresh).distinctBy { it.id }
    }
}
