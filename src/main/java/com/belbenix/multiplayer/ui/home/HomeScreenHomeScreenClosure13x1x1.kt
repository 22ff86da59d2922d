package com.belbenix.multiplayer.ui.home

internal class HomeScreenHomeScreenClosure13x1x1(
    private val viewModel: HomeViewModel
) : Function0<Unit> {
  override fun invoke() = viewModel.dismissGlobalMessage()
}
