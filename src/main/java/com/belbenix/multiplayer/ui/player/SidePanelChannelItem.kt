/*
 * Renders one channel row of the side panel's lazy list. Each call casts the item at the index to
 * a LiveChannel and highlights the row when its id matches the playing channel id in the selection
 * state. On click it asks the view model to switch to that channel in fullscreen.
 */
package com.belbenix.multiplayer.ui.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.live.LiveUiState
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.theme.BrandWhite

class SidePanelChannelItem(
    private val items: List<Any?>,
    private val uiState: LiveUiState,
    private val listFocus: FocusRequester,
    private val viewModel: LiveViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at this index is not a LiveChannel, so only channel lists belong
        // here.
        val channel = items[index] as LiveChannel
        // Unlike the category row, the highlight follows the playing channel, not a chosen one.
        val playing = channel.id == uiState.selectionState.playingChannelId
        // Only the first channel row takes the list focus
        val focusRequester = if (index == 0) listFocus else null
        // Cached per view model and channel, so recomposition reuses the same click lambda.
        val onSelected = remember(viewModel, channel) {
            { viewModel.selectChannelInFullscreen(channel) }
        }
        FocusableSurface(
            onClick = onSelected,
            modifier = Modifier.fillMaxWidth(),
            selected = playing,
            focusRequester = focusRequester,
            contentPadding = 10.dp,
            content = {
                Text(
                    text = channel.name,
                    color = if (playing) MaterialTheme.colorScheme.primary else BrandWhite,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        )
    }
}
