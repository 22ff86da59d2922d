/*
 * Tests BrazilianFootball.parse, which turns a scoreboard JSON object into FootballMatch rows
 * relative to a given now. It also tests merge, which folds a supplement list into a primary list.
 * parse is expected to drop the event from another day, map each state to a play status and give
 * times in São Paulo time. merge is expected to drop repeats that differ only by accents or case.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.MatchPlayStatus
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class BrazilianFootballTest {
    /**
     * Builds one event in which the home competitor always scores 2 and the away one scores 1;
     * only the date, state and team names vary.
     */
    private fun event(date: String, state: String, home: String, away: String) = """
        {"date": "$date", "competitions": [{"status": {"type": {"state": "$state"}}, "competitors": [
          {"homeAway": "home", "score": "2", "team": {"displayName": "$home", "logo": "h.png"}},
          {"homeAway": "away", "score": "1", "team": {"displayName": "$away", "logo": "a.png"}}]}]}"""

    private val scoreboard = Json.parseToJsonElement("""
        {"leagues": [{"logos": [{"href": "league.png"}]}], "events": [
          ${event("2026-12-18T22:00Z", "in", "São Paulo", "Grêmio")},
          ${event("2026-12-18T23:30Z", "pre", "Santos", "Bahia")},
          ${event("2026-12-18T19:00:00Z", "post", "Vasco", "Ceará")},
          ${event("2026-12-10T19:00Z", "post", "Old", "Game")}
        ]}""").jsonObject

    // 2026-12-18 20:00 in São Paulo.
    private val now = Date(1_797_634_800_000L)

    @Test
    fun parseMapsStatesTimesAndScores() {
        val matches = BrazilianFootball.parse(scoreboard, "BRASILEIRÃO SÉRIE A", now)
        assertEquals(listOf("São Paulo", "Santos", "Vasco"), matches.map { it.team1 })
        assertEquals(listOf(MatchPlayStatus.LIVE, MatchPlayStatus.UPCOMING, MatchPlayStatus.FINISHED), matches.map { it.playStatus })
        // Times are shown three hours behind UTC, so 22:00Z gives 19:00. The date form with
        // seconds parses too.
        assertEquals(listOf("19:00", "20:30", "16:00"), matches.map { it.time })
        // An upcoming match shows "-" instead of its score, while live and finished matches show
        // the home score.
        assertEquals(listOf("2", "-", "2"), matches.map { it.score1 })
        // A match on now's day is labelled "hoje", and the league logo comes from the href in the
        // leagues' logos.
        assertEquals(listOf("hoje", "league.png"), listOf(matches[0].date, matches[0].leagueLogo))
    }

    @Test
    fun mergeDropsBrazilianRepeatsWhateverTheAccentsAndOrdersLiveFirst() {
        fun match(competition: String, team1: String, team2: String, status: MatchPlayStatus) =
            FootballMatch(competition, null, "hoje", "20:00", team1, team2, null, null, "-", "-", "", status, emptyList())
        val primary = listOf(
            match("Premier League", "Arsenal", "Chelsea", MatchPlayStatus.LIVE),
            match("Brasileirão", "Sao Paulo", "Gremio", MatchPlayStatus.UPCOMING),
        )
        val supplement = listOf(
            match("BRASILEIRÃO SÉRIE A", "São Paulo", "Grêmio", MatchPlayStatus.LIVE),
            match("BRASILEIRÃO SÉRIE A", "Santos", "Bahia", MatchPlayStatus.LIVE),
        )
        val merged = BrazilianFootball.merge(primary, supplement)
        // The supplement's copy of primary's second match matches once accents and case are
        // ignored, and it is dropped. The unaccented spelling from primary survives, even though
        // the supplement marks that match LIVE. The supplement's new match comes first in the
        // result.
        assertEquals(listOf("Santos", "Sao Paulo", "Arsenal"), merged.map { it.team1 })
    }
}
