/*
 * Index-based content type for a poster list: it looks up items[index] and applies contentType to
 * that poster.
 */
package com.belbenix.multiplayer.ui.home

class PosterItemContentType(
    private val contentType: (HomePoster) -> Any?,
    private val items: List<HomePoster>,
) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
