/*
 * Renders the home screen's footer bar from the shared focus and UI state. It highlights a footer
 * action only while focus is in the footer area, derives a loading flag from the refresh state,
 * and gives the bar three click callbacks that each call runFooter with a fixed index of 0, 1 or
 * 2.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.navigation.HomeDestination

/**
 * Reading value during composition makes the footer recompose when the state changes.
 */
private fun homeUiStateOf(state: State<HomeUiState>): HomeUiState = state.value

internal class HomeFooter(
    private val focus: HomeFocusState,
    private val viewModel: HomeViewModel,
    private val panelActions: PanelActions,
    private val onNavigate: (HomeDestination) -> Unit,
    private val uiState: State<HomeUiState>,
    private val showExitDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // -1 means no button is highlighted, for example while focus is in another area.
        val footerFocusedAction = if (focus.area == HomeFocusArea.Footer) focus.footerAction else -1
        // Both Loading and Refreshing count as busy; any other refresh state gives false.
        val isLoading = homeUiStateOf(uiState).refreshState is UiState.Loading ||
            homeUiStateOf(uiState).refreshState is UiState.Refreshing

        // Each footer button runs the footer action with its own index.
        val onFirstAction = remember(viewModel, panelActions, onNavigate) {
            { runFooter(viewModel, panelActions, onNavigate, showExitDialog, 0) }
        }
        val onSecondAction = remember(viewModel, panelActions, onNavigate) {
            { runFooter(viewModel, panelActions, onNavigate, showExitDialog, 1) }
        }
        val onThirdAction = remember(viewModel, panelActions, onNavigate) {
            { runFooter(viewModel, panelActions, onNavigate, showExitDialog, 2) }
        }

        // Arguments are positional: focused index, loading flag, then the callbacks for indices 0,
        // 1 and 2 in order.
        HomeFooterBar(
            footerFocusedAction,
            isLoading,
            onFirstAction,
            onSecondAction,
            onThirdAction
        )
    }
}
