package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One entry of `get_vod_streams`. Ids, `rating_5based` and `added` (epoch seconds) stay raw JSON
 * because panels send them as strings or numbers; any absent key becomes null.
 */
@Serializable
data class XtreamVodStreamDto(
    @SerialName("stream_id") val streamId: JsonElement? = null,
    val name: String? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("category_id") val categoryId: JsonElement? = null,
    val year: String? = null,
    val rating: String? = null,
    @SerialName("rating_5based") val rating5Based: JsonElement? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
    val added: JsonElement? = null,
)
