package com.belbenix.multiplayer.ui.account

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class ProfileCardFocusProperties(
    private val backFocus: FocusRequester,
    private val targets: ProfileFocusTargets,
    private val leftTargets: ProfileFocusTargets?,
    private val rightTargets: ProfileFocusTargets?,
    private val newProfileFocus: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(props: FocusProperties): Unit = applyFocusProperties(backFocus, targets, leftTargets, rightTargets, newProfileFocus, props)
}
