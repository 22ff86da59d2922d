/*
 * Exposes the view model's dismissGlobalMessage as a no-argument function object.
 */
package com.belbenix.multiplayer.ui.home

internal class DismissGlobalMessage(
    private val viewModel: HomeViewModel
) : Function0<Unit> {
  override fun invoke() = viewModel.dismissGlobalMessage()
}
