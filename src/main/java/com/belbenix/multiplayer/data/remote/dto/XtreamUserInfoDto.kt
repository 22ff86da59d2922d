package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The `user_info` block of the Xtream login response. `auth` stays raw JSON because panels send
 * `1`, `"1"` or `"true"` (read through [asBooleanAuth]); the other values are kept as the text the
 * server sent, and any absent key becomes null.
 */
@Serializable
data class XtreamUserInfoDto(
    val auth: JsonElement? = null,
    val status: String? = null,
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("is_trial") val isTrial: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
    @SerialName("active_cons") val activeCons: String? = null,
)
