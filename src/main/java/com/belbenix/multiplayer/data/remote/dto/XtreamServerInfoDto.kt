/*
 * Holds server address details decoded from JSON; ports stay strings, snake-case keys map to these
 * properties, and missing fields become null.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtreamServerInfoDto(
    val url: String? = null,
    val port: String? = null,
    @SerialName("server_protocol") val serverProtocol: String? = null,
    @SerialName("https_port") val httpsPort: String? = null
)
