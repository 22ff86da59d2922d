/*
 * Holds one season entry decoded from JSON by kotlinx.serialization.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * season_number stays a raw JsonElement, so numbers or strings both decode; absent keys give null.
 */
@Serializable
data class XtreamSeasonDto(
    @SerialName("season_number") val seasonNumber: JsonElement? = null,
    val name: String? = null,
)
