/*
 * Holds the panel configuration payload decoded by kotlinx.serialization, with SerialName mapping
 * snake_case JSON keys onto the Kotlin properties.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that omits any key still decodes, taking that
 * default; ok and brazilianGamesEnabled default to true.
 */
@Serializable
data class PanelConfigDto(
    val ok: Boolean = true,
    @SerialName("panel_url") val panelUrl: String = "",
    @SerialName("app_blocked") val appBlocked: Boolean = false,
    @SerialName("app_block_message") val appBlockMessage: String = "",
    val dns: List<PanelDnsDto> = emptyList(),
    val branding: PanelBrandingDto = PanelBrandingDto(),
    val support: PanelSupportDto = PanelSupportDto(),
    @SerialName("games_api_url") val gamesApiUrl: String = "",
    @SerialName("brazilian_games_enabled") val brazilianGamesEnabled: Boolean = true,
    @SerialName("global_message") val globalMessage: String = "",
)
