/*
 * Holds a channel's name and an optional image link read from the img_url key.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to an empty name and a null image.
 */
@Serializable
data class FootballChannelDto(
    val nome: String = "",
    @SerialName("img_url")
    val imgUrl: String? = null,
)
