/*
 * Wraps runHeader as a one-argument function, passing each header action id along with the view
 * model, panel actions and settings callback.
 */
package com.belbenix.multiplayer.ui.home

internal class HeaderActionHandler(
    private val viewModel: HomeViewModel,
    private val panelActions: com.belbenix.multiplayer.ui.components.PanelActions,
    private val onOpenSettings: () -> Unit
) : Function1<Int, Unit> {
  override fun invoke(action: Int) =
      runHeader(viewModel, panelActions, onOpenSettings, action)
}
