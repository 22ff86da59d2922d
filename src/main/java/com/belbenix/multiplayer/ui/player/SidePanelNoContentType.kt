package com.belbenix.multiplayer.ui.player

object PlayerScreensLiveChannelSidePanelLambdaLambdaLambdaInlinedItemsDefaultClosure138x132x131x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
