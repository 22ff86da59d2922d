/*
 * A callable object that asks the view model to toggle one season, identified by its season
 * number.
 */
package com.belbenix.multiplayer.ui.series

import com.belbenix.multiplayer.domain.model.Season

internal class ToggleSeasonAction(
    private val viewModel: SeriesDetailsViewModel,
    private val season: Season,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSeason(season.seasonNumber)
    }
}
