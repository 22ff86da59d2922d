package com.belbenix.multiplayer.ui.home

object CinemaHomeScreenPosterShelfInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure2x5x4x3x1 :
    Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
