/*
 * Lazy-list item that shows every series of the current HomeUiState as a poster shelf, opening a
 * tapped poster through onOpen.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SuggestedSeriesShelf(
    private val onOpen: (HomePoster) -> Unit,
    private val stateDelegate: State<HomeUiState>,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun invoke(item: LazyItemScope, index: Int) {
        // Reading stateDelegate.value during composition recomposes the shelf whenever the series
        // list changes.
        PosterShelf("Séries sugeridas", stateDelegate.value.series, onOpen)
    }
}
