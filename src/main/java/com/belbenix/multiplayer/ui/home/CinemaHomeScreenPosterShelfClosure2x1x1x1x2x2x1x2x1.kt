package com.belbenix.multiplayer.ui.home

internal class CinemaHomeScreenPosterShelfClosure2x1x1x1x2x2x1x2x1(
    private val poster: HomePoster,
) : () -> Float {
    override fun invoke(): Float {
        return poster.progress
    }
}
