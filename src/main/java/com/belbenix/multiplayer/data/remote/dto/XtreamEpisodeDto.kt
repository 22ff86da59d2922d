package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One episode under a season key of `get_series_info`. The id, season and episode number stay raw
 * JSON because panels send them as strings or numbers; any absent key becomes null.
 */
@Serializable
data class XtreamEpisodeDto(
    val id: JsonElement? = null,
    val season: JsonElement? = null,
    @SerialName("episode_num") val episodeNum: JsonElement? = null,
    val title: String? = null,
    val info: XtreamEpisodeInfoDto? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
)
