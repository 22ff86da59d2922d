/*
 * Declares a property-less serializable object that can serve as a navigation route key.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object LiveRoute
