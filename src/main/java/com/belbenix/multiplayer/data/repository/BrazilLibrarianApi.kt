/*
 * Stand-in for the "librarian" games feed that FootballRepository merges with the panel's feed.
 * Neither its address nor its format is in the code, so no such service can be reached: it yields
 * no games, and the day's list comes from the panel's feed (and the scoreboards when enabled).
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.FootballMatch

object BrazilLibrarianApi {
    @Suppress("UNUSED_PARAMETER")
    suspend fun fetchGames(debug: Boolean): List<FootballMatch> = emptyList()
}
