/*
 * Declares a serializable route whose only argument is a series identifier; equal identifiers give
 * equal routes.
 */
package com.belbenix.multiplayer.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SeriesDetailsRoute(
    val seriesId: String,
)
