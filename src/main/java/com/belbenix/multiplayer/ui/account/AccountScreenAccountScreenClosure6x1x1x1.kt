package com.belbenix.multiplayer.ui.account

internal class AccountScreenAccountScreenClosure6x1x1x1(
    private val viewModel: AccountViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.changeProfileName(value)
}
