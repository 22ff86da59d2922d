/*
 * Shows the series plot in brand white as a lazy-list item, with 4 dp of top padding.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.BrandWhite

internal class PlotItem(private val series: SeriesItem) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // When there is no plot, nothing is emitted and the top padding is not applied either.
        series.plot?.let {
            Text(
                text = it,
                color = BrandWhite,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
