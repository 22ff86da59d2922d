/*
 * Declares a serializable singleton route with no fields, so it serializes without any arguments.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object SeriesRoute
