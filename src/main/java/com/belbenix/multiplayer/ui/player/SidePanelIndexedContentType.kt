package com.belbenix.multiplayer.ui.player

class SidePanelIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but there is no content type
        items[index]
        return null
    }
}
