/*
 * Declares a serializable singleton route object that needs no arguments to be built or
 * serialized.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object SettingsRoute
