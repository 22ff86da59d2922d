/*
 * Maps a list index to a key computed from that item alone.
 */
package com.belbenix.multiplayer.ui.player

class SidePanelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
