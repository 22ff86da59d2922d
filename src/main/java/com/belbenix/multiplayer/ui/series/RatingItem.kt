/*
 * Shows the series rating after a star glyph, in brand white, as a lazy-list item.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.ui.theme.BrandWhite

internal class RatingItem(private val series: SeriesItem) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A null rating emits nothing; for example, a rating of 8.1 renders as "★ 8.1".
        series.rating?.let { Text(text = "★ $it", color = BrandWhite) }
    }
}
