package com.belbenix.multiplayer.ui.home

import kotlin.Unit

internal class CinemaHomeScreenPosterShelfClosure2x1x1x1x2x1x1(
    private val onOpen: (HomePoster) -> Unit,
    private val poster: HomePoster,
) : () -> Unit {
    override fun invoke() {
        onOpen(poster)
    }
}
