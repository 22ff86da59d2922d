/*
 * Holds one immutable snapshot of the home screen: poster rows, loading and error fields, account
 * details, branding, a global message flag, and football match data.
 */
package com.belbenix.multiplayer.ui.home

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.PanelBranding

/**
 * With no arguments, every poster list is empty and homeLoading is false. refreshState starts as
 * Success(Unit), meaning no refresh is pending, while matchesState starts as Loading until matches
 * arrive.
 */
data class HomeUiState(
    val movies: List<HomePoster> = emptyList(),
    val highlights: List<HomePoster> = emptyList(),
    val series: List<HomePoster> = emptyList(),
    val continueItems: List<HomePoster> = emptyList(),
    val recentChannels: List<HomePoster> = emptyList(),
    val recentMovies: List<HomePoster> = emptyList(),
    val recentSeries: List<HomePoster> = emptyList(),

    val homeLoading: Boolean = false,
    val homeError: String = "",
    val accountInfo: AccountInfo? = null,
    val refreshState: UiState<Unit> = UiState.Success(Unit),
    val refreshMessage: String? = null,
    val branding: PanelBranding = PanelBranding(),
    val globalMessage: String = "",
    val showGlobalMessage: Boolean = false,
    val featuredMatch: FootballMatch? = null,
    val matchesState: UiState<List<FootballMatch>> = UiState.Loading
)
