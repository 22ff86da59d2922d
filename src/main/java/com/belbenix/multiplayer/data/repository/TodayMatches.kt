/*
 * Fetches today's matches from the primary source and from the two Brazilian leagues concurrently,
 * then merges them with BrazilianFootball.merge. The primary fetch returns a Result, so its
 * failure does not cancel the league fetches. That failure is rethrown only when both leagues
 * returned nothing.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.PanelConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.todayMatches(
    repository: FootballRepository,
    url: String,
    panel: PanelConfig
): List<FootballMatch> {
    // Started before the league fetches, so all three requests run in parallel inside the caller's
    // scope.
    val flashscore = async { fetchPrimaryMatches(repository, url) }
    val brazil = listOf(
        "bra.1" to "Brasileirão Série A",
        "bra.2" to "Brasileirão Série B"
    ).map { (source, name) ->
        async { fetchBrazilMatches(panel, repository, source, name) }
    }.flatMap { it.await() }
    val primary = flashscore.await()
    // The primary failure is only surfaced when the Brazilian leagues produced nothing either.
    if (brazil.isEmpty() && primary.isFailure) {
        throw requireNotNull(primary.exceptionOrNull())
    }
    return BrazilianFootball.merge(primary.getOrDefault(emptyList()), brazil)
}
