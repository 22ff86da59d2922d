package com.belbenix.multiplayer.ui.home

class CinemaHomeScreenPosterShelfInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure2x5x4x3x3(
    private val contentType: (HomePoster) -> Any?,
    private val items: List<HomePoster>,
) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
