/*
 * Builds a lazy-list key from an index and the item there.
 */
package com.belbenix.multiplayer.ui.player

class SidePanelIndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
