/*
 * Returns null for any item, so every item gets the same content type.
 */
package com.belbenix.multiplayer.ui.home

object NullContentType :
    Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
