/*
 * Maps a list index to the key of items[index] by applying key.
 */
package com.belbenix.multiplayer.ui.home

class PosterItemKey(
    private val key: (HomePoster) -> Any,
    private val items: List<HomePoster>,
) : Function1<Int, Any> { override fun invoke(index: Int): Any = key(items[index]) }
