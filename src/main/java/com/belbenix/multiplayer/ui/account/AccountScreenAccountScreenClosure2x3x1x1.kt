package com.belbenix.multiplayer.ui.account

internal class AccountScreenAccountScreenClosure2x3x1x1(
    private val viewModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelDelete()
}
