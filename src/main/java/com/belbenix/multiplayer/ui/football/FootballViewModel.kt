/*
 * Derives the match-list part of the football state from a new match list and keeps every channel
 * field as it was.
 */
package com.belbenix.multiplayer.ui.football

import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.FootballMatch

// Rebuilds the match list state; the selected competition is kept only if it still exists.
fun FootballUiState.withMatches(matches: List<FootballMatch>): FootballUiState {
    // Keeps each competition once, in order of first appearance.
    val competitions = matches.map(FootballMatch::competition).distinct()
    // For example, if "Cup" was selected and the matches cover only "League", this gives null, so
    // the filter resets and all matches show.
    val selected = selectedCompetition?.takeIf(competitions::contains)
    return copy(
        matchesState = if (matches.isEmpty()) UiState.Empty else UiState.Success(matches),
        competitions = competitions,
        selectedCompetition = selected,
        filteredMatches = matches.filter { selected == null || it.competition == selected }
    )
}
