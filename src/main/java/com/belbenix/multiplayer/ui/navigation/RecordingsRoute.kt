/*
 * Declares a serializable singleton route with no arguments, so it carries no data.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object RecordingsRoute
