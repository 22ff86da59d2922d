package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The `info` block of `get_series_info`: the same metadata as a series list entry. Any absent key
 * becomes null.
 */
@Serializable
data class XtreamSeriesInfoDto(
    val name: String? = null,
    val cover: String? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
    @SerialName("category_id") val categoryId: JsonElement? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
)
