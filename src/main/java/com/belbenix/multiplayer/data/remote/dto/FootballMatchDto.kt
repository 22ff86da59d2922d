/*
 * Holds one football match as decoded from remote JSON, with its teams, score, schedule, status,
 * competition and broadcast channels.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a JSON object missing any key still decodes: text becomes empty,
 * channels an empty list, and image URLs null. Snake_case keys are mapped through SerialName, and
 * scores stay as strings.
 */
@Serializable
data class FootballMatchDto(
    val canais          : List<FootballChannelDto> = emptyList(),
    val competicao      : String                  = "",
    @SerialName("data_jogo")
    val dataJogo        : String                  = "",
    val horario         : String                  = "",
    @SerialName("placar_time1")
    val placarTime1     : String                  = "",
    @SerialName("placar_time2")
    val placarTime2     : String                  = "",
    val status          : String                  = "",
    val time1           : String                  = "",
    val time2           : String                  = "",
    @SerialName("img_time1_url")
    val imgTime1Url     : String?                 = null,
    @SerialName("img_time2_url")
    val imgTime2Url     : String?                 = null,
    @SerialName("img_competicao_url")
    val imgCompeticaoUrl: String?                 = null,
)
