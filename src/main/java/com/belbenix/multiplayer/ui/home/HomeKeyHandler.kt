/*
 * Turns hardware key events on the home screen into focus moves and actions, but only while the
 * lifecycle is resumed. Arrow keys pass the current focus state from the view model through move
 * and store the result. Confirm keys act on the focused area: header and footer ids go to
 * runHeader and runFooter, the game area navigates to Football, and the matching card goes to
 * selectAction. A true result consumes the event.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.lifecycle.Lifecycle
import com.belbenix.multiplayer.ui.navigation.HomeDestination

internal class HomeKeyHandler(
    private val lifecycle: Lifecycle,
    private val viewModel: HomeViewModel,
    private val cardKeys: List<String>,
    private val onNavigate: (HomeDestination) -> Unit,
    private val cards: List<BobHomeAction>,
    private val panelActions: com.belbenix.multiplayer.ui.components.PanelActions,
    private val onOpenSettings: () -> Unit,
    private val showExitDialog: MutableState<Boolean>
) : Function1<KeyEvent, Boolean> {
  override operator fun invoke(event: KeyEvent): Boolean {
    // Outside RESUMED, every key is left unhandled so other receivers still get it.
    if (lifecycle.currentState != Lifecycle.State.RESUMED) return false
    val state = viewModel.homeFocus
    val directionalKey = event.key.directionalKey()
    if (directionalKey != null) {
      // Only KeyDown moves focus, so one press and release moves once, yet the KeyUp is still
      // consumed.
      if (event.type == KeyEventType.KeyDown) {
        viewModel.updateHomeFocus(state.move(directionalKey, cardKeys))
      }
      return true
    }
    if (event.key != Key.Enter && event.key != Key.NumPadEnter && event.key != Key.DirectionCenter) {
      return false
    }
    // Requiring repeatCount 0 stops a held confirm key from firing the action again on
    // auto-repeat.
    if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
      when (state.area) {
        HomeFocusArea.Header -> runHeader(
            viewModel,
            panelActions,
            onOpenSettings,
            state.headerAction)
        HomeFocusArea.Game -> onNavigate(HomeDestination.Football)
        HomeFocusArea.Footer -> runFooter(
            viewModel,
            panelActions,
            onNavigate,
            showExitDialog,
            state.footerAction)
        // If no card key equals selectedCard, nothing runs but the key is still consumed.
        HomeFocusArea.Cards -> cards.firstOrNull { it.key == state.selectedCard }
            ?.let { selectAction(viewModel, onOpenSettings, panelActions, onNavigate, it) }
      }
    }
    return true
  }

  private fun Key.directionalKey(): HomeFocusDirection? = when (this) {
    Key.DirectionUp -> HomeFocusDirection.Up
    Key.DirectionDown -> HomeFocusDirection.Down
    Key.DirectionLeft -> HomeFocusDirection.Left
    Key.DirectionRight -> HomeFocusDirection.Right
    else -> null
  }
}
