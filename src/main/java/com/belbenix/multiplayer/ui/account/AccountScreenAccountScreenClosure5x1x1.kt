package com.belbenix.multiplayer.ui.account

internal class AccountScreenAccountScreenClosure5x1x1(
    private val viewModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelRename()
}
