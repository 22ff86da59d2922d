/*
 * Carries optional episode details read from JSON; duration_secs stays a raw JsonElement, so a
 * number or a string both decode.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Each field defaults to null, so keys absent from the JSON decode without error.
 */
@Serializable
data class XtreamEpisodeInfoDto(
    val plot: String? = null,
    val duration: String? = null,
    @SerialName("duration_secs")
    val durationSecs: JsonElement? = null,
    @SerialName("movie_image")
    val movieImage: String? = null
)
