/*
 * Wraps a fixed series list as a suspend function of a scope that returns the view model's
 * filtered version of it.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.SeriesItem
import kotlinx.coroutines.CoroutineScope

internal class FilterLoadedSeries(
    private val viewModel: SeriesViewModel,
    private val series: List<SeriesItem>
) : suspend (CoroutineScope) -> List<SeriesItem> {
    override suspend fun invoke(scope: CoroutineScope): List<SeriesItem> =
        viewModel.filterSeries(series)
}
