/*
 * Serializable route carrying one movie id string as its only argument.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class MovieDetailsRoute(val movieId: String)
