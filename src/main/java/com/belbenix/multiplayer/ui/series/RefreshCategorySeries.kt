/*
 * A suspend function that always reloads a category's series with a forced refresh and keeps the
 * first item for each id.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.SeriesItem
import kotlinx.coroutines.CoroutineScope

internal class RefreshCategorySeries(
    private val viewModel: SeriesViewModel,
    private val categoryId: String
) : suspend (CoroutineScope) -> List<SeriesItem> {
    override suspend fun invoke(scope: CoroutineScope): List<SeriesItem> {
        // The category "all" is sent to the repository as a null category.
        val categoryIdFilter = if (categoryId == "all") null else categoryId
        return viewModel.catalogRepository.getSeries(categoryIdFilter, true).distinctBy { it.id }
    }
}
