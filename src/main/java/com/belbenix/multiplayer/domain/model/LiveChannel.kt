package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class LiveChannel(
    val id: String,
    val name: String,
    val logoUrl: String?,
    val categoryId: String?,
    val epgChannelId: String?,
    val streamExtension: String?,
    val directSource: String?,
    val isFavorite: Boolean = false,
)
