package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.Serializable

/** Support contacts from the panel config; an absent WhatsApp number becomes an empty string. */
@Serializable
data class PanelSupportDto(
    val whatsapp: String = "",
)
