/*
 * Content type function that always returns null, whatever item it receives.
 */
package com.belbenix.multiplayer.ui.player

object SidePanelNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
