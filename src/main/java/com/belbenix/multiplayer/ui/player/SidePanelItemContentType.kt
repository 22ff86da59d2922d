package com.belbenix.multiplayer.ui.player

class PlayerScreensLiveChannelSidePanelLambdaLambdaLambdaInlinedItemsDefaultClosure138x132x131x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
