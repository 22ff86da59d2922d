package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.ui.navigation.HomeDestination

class HomeScreenLambda16(
    private val cardKeys: List<String>,
    private val index: Int,
    private val area: HomeFocusArea,
    private val focused: Boolean,
    private val match: FootballMatch,
    private val state: UiState,
    private val value: Float,
    private val enabled: Boolean,
    private val onNavigate: (HomeDestination) -> Unit,
    private val onAction: () -> Unit,
    private val content: (Composer, Int) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Any?, Any?, Any?> {
  override operator fun invoke(p1: Any?, p2: Any?): Any = homeScreenLambda(
      cardKeys, index, area, focused, match, state, value, enabled, onNavigate, onAction, content,
      modifier, changed, changed1, changed2, p1 as Composer, p2 as Int)
}
