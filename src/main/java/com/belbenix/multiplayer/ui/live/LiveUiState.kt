/*
 * Holds one immutable snapshot of the live screen: loading states for categories, channels and
 * guide, plus filter, selection, drawer and focused-channel data.
 */
package com.belbenix.multiplayer.ui.live

import com.belbenix.multiplayer.core.live.LiveChannelSelectionState
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel

/**
 * Defaults show categories and channels loading while the guide starts empty, with no category
 * chosen and automatic quality on.
 */
data class LiveUiState(
    val categoriesState: UiState<List<Category>> = UiState.Loading,
    val channelsState: UiState<List<LiveChannel>> = UiState.Loading,
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val selectionState: LiveChannelSelectionState = LiveChannelSelectionState(),
    val showCategoriesDrawer: Boolean = false,
    val epgState: UiState<List<EpgProgram>> = UiState.Empty,
    val automaticQuality: Boolean = true,
    val focusedChannel: LiveChannel? = null,
    val channelVariants: List<LiveChannel> = emptyList(),
)
