/*
 * Click callback bound to one poster; calling it passes that poster to onOpen.
 */
package com.belbenix.multiplayer.ui.home

import kotlin.Unit

internal class OpenPosterClick(
    private val onOpen: (HomePoster) -> Unit,
    private val poster: HomePoster,
) : () -> Unit {
    override fun invoke() {
        onOpen(poster)
    }
}
