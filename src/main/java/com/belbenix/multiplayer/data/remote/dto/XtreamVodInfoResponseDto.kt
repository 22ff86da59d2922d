package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The body of `get_vod_info`: descriptive `info` plus the playable `movie_data`. Either block is
 * null when absent.
 */
@Suppress("PropertyName")
@Serializable
data class XtreamVodInfoResponseDto(
    val info: XtreamVodInfoDto? = null,
    val movie_data: XtreamMovieDataDto? = null,
)

/**
 * Descriptive block of `get_vod_info`. Xtream spells the release key `releasedate`;
 * `backdrop_path` is a string or an array. Any absent key becomes null.
 */
@Serializable
data class XtreamVodInfoDto(
    val name: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
    @SerialName("releasedate") val releaseDate: String? = null,
    val rating: String? = null,
    val duration: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
)

/** Playable block of `get_vod_info`; ids stay raw JSON (string or number), absent keys are null. */
@Serializable
data class XtreamMovieDataDto(
    @SerialName("stream_id") val streamId: JsonElement? = null,
    @SerialName("category_id") val categoryId: JsonElement? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
)
