package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One Xtream server offered by the panel config; every field defaults to an empty string, so a
 * partial entry still decodes.
 */
@Serializable
data class PanelDnsDto(
    val id: String = "",
    val name: String = "",
    val url: String = "",
)
