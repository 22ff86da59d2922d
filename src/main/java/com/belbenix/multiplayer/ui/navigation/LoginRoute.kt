/*
 * Declares a property-less serializable object whose name also hides cinema navigation.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object LoginRoute
