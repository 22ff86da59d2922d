/*
 * Shows the series genre as secondary-colored text in a lazy-list item.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.TextSecondary

internal class GenreItem(private val series: SeriesItem) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // When the genre is null, no Text is emitted, so the item stays empty.
        series.genre?.let { Text(text = it, color = TextSecondary) }
    }
}
