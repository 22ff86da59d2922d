package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of `player_api.php` called with credentials and no action. Both blocks are null when
 * absent, so a panel answering with something else yields a null `userInfo` instead of failing.
 */
@Serializable
data class XtreamAuthResponseDto(
    @SerialName("user_info") val userInfo: XtreamUserInfoDto? = null,
    @SerialName("server_info") val serverInfo: XtreamServerInfoDto? = null,
)
