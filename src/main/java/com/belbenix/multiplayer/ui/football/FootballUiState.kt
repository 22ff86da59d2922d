/*
 * Holds the football screen state: the match list, the competitions derived from it, the chosen
 * competition with its filtered matches, and the fields for opening a channel.
 */
package com.belbenix.multiplayer.ui.football

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.LiveChannel

data class FootballUiState(
    val matchesState: UiState<List<FootballMatch>> = UiState.Loading,
    val competitions: List<String> = emptyList(),
    val selectedCompetition: String? = null,
    val filteredMatches: List<FootballMatch> = emptyList(),
    val channelError: String? = null,
    val candidates: List<LiveChannel> = emptyList(),
    val broadcaster: String = "",
    val openingChannel: Boolean = false
)
