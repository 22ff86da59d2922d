/*
 * Renders one category row of the side panel's lazy list, using a list of mixed items and the live
 * screen's state. Each call casts the item at the given index to a Category. The row is marked
 * selected when its id matches the state's selected category id. On click it tells the view model
 * to select that category and sets the shared flag so the panel switches to channels.
 */
package com.belbenix.multiplayer.ui.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.live.LiveUiState
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.theme.BrandWhite

class SidePanelCategoryItem(
    private val items: List<Any?>,
    private val firstListId: String,
    private val uiState: LiveUiState,
    private val listFocus: FocusRequester,
    private val viewModel: LiveViewModel,
    private val showingChannels: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a Category, so only category indices
        // may be routed here.
        val category = items[index] as Category
        // The focus row is found by id rather than by index.
        val isFirstItem = category.id == firstListId
        val selected = category.id == uiState.selectedCategoryId
        // Only the first category row takes the list focus
        val focusRequester = if (isFirstItem) listFocus else null
        // Keyed on the view model and category, so the click lambda is rebuilt only when either
        // changes; the category is selected before the panel is flipped to channels.
        val onSelected = remember(viewModel, category) {
            { viewModel.selectCategory(category.id); showingChannels.value = true }
        }
        FocusableSurface(
            onClick = onSelected,
            modifier = Modifier.fillMaxWidth(),
            selected = selected,
            focusRequester = focusRequester,
            contentPadding = 10.dp,
            content = {
                Text(
                    text = category.name,
                    color = if (selected) MaterialTheme.colorScheme.primary else BrandWhite,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        )
    }
}
