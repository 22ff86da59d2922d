/*
 * Lambda that reads poster.progress each time it is called.
 */
package com.belbenix.multiplayer.ui.home

internal class PosterProgress(
    private val poster: HomePoster,
) : () -> Float {
    override fun invoke(): Float {
        return poster.progress
    }
}
