/*
 * Holds a decoded series-info response; each part defaults to null when absent, and episodes are
 * grouped in lists under string keys.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class XtreamSeriesInfoResponseDto(
    val info: XtreamSeriesInfoDto? = null,
    val episodes: Map<String, List<XtreamEpisodeDto>>? = null,
    val seasons: List<XtreamSeasonDto>? = null
)
