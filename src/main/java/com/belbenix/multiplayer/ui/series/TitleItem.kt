/*
 * Renders the series name as a large title in brand white, with 8 dp of space above it.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.BrandWhite

internal class TitleItem(private val series: SeriesItem) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The name is always shown, unlike the year, genre, rating and plot items, which emit
        // nothing when their value is null.
        Text(
            text = series.name,
            style = MaterialTheme.typography.titleLarge,
            color = BrandWhite,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
