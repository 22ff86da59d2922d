package com.belbenix.multiplayer.ui.player

class PlayerScreensLiveChannelSidePanelLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure138x137x136x2(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but there is no content type
        items[index]
        return null
    }
}
