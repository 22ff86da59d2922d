package com.belbenix.multiplayer.ui.navigation

import androidx.navigation.PopUpToBuilder

object MultiPlayerNavHostMultiPlayerNavHostInvokeLambdaLambdaLambdaLambdaLambdaInlinedPopUpToDefaultClosure9x1x17x16x15x14x11x1 : (PopUpToBuilder) -> Unit {
    override fun invoke(popup: PopUpToBuilder) {
        // Default popUpTo options.
    }
}
