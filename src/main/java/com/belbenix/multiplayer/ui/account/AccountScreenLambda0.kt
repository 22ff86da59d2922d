package com.belbenix.multiplayer.ui.account

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class AccountScreenLambda0(
    private val requester: FocusRequester,
    private val targets: ProfileFocusTargets,
    private val otherTargets: ProfileFocusTargets?,
    private val moreTargets: ProfileFocusTargets?,
    private val secondRequester: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(props: FocusProperties): Unit = applyFocusProperties(requester, targets, otherTargets, moreTargets, secondRequester, props)
}
