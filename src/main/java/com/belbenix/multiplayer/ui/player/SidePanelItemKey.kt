package com.belbenix.multiplayer.ui.player

class PlayerScreensLiveChannelSidePanelLambdaLambdaLambdaInlinedItemsDefaultClosure138x132x131x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
