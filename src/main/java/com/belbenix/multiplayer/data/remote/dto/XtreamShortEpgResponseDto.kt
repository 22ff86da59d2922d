package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The body of `get_short_epg`; an absent listing is null. */
@Serializable
data class XtreamShortEpgResponseDto(
    @SerialName("epg_listings") val epgListings: List<XtreamEpgListingDto>? = null,
)

/**
 * One programme of the short EPG. `title` and `description` usually arrive Base64-encoded (read
 * with [XtreamFlexibleParser.decodeMaybeBase64]); the timestamps are epoch seconds as string or
 * number, and `start`/`end` are the server's local date-time text.
 */
@Serializable
data class XtreamEpgListingDto(
    val title: String? = null,
    val description: String? = null,
    @SerialName("start_timestamp") val startTimestamp: JsonElement? = null,
    @SerialName("stop_timestamp") val stopTimestamp: JsonElement? = null,
    val start: String? = null,
    val end: String? = null,
)
