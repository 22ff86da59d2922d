package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One entry of `get_series`. `backdrop_path` is a string or an array (read with
 * [firstBackdropOrNull]); `last_modified` is epoch seconds as string or number. Xtream spells the
 * release key `releaseDate`; any absent key becomes null.
 */
@Serializable
data class XtreamSeriesDto(
    @SerialName("series_id") val seriesId: JsonElement? = null,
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
    @SerialName("last_modified") val lastModified: JsonElement? = null,
)
