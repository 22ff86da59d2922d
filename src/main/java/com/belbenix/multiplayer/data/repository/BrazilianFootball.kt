/*
 * Turns an events JSON payload into FootballMatch entries for one competition, and merges two such
 * lists. parse reads each event's UTC start, its first competition and that competition's home and
 * away competitors and state. It drops any event missing one of these, and any that started more
 * than a day before now unless it is live, then renders the day and time in São Paulo time. merge
 * adds supplement matches not already covered by a Brazilian primary match and sorts the result.
 * normalize and brazilian drive both the duplicate check and the ordering.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.FootballChannel
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.MatchPlayStatus
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject

object BrazilianFootball {
    /**
     * now feeds both the one-day cutoff and the "hoje" label, so passing a fixed Date gives
     * repeatable output.
     */
    fun parse(data: JsonObject, competition: String, now: Date = Date()): List<FootballMatch> {
        // Input is parsed as UTC but shown in this zone; an event at 01:30 UTC shows as 22:30 of
        // the previous day while São Paulo is at UTC-3.
        val zone = TimeZone.getTimeZone("America/Sao_Paulo")
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = zone }
        val jsonFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).apply { timeZone = zone }
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = zone }
        return data.items("events").mapNotNull { event ->
            val start = sequenceOf("yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                .mapNotNull { pattern ->
                    runCatching {
                        // The pattern without seconds is tried first, then the one with seconds;
                        // non-lenient parsing rejects out-of-range fields, and if both patterns
                        // fail the event is skipped.
                        SimpleDateFormat(pattern, Locale.ROOT).apply {
                            isLenient = false
                            timeZone = TimeZone.getTimeZone("UTC")
                        }.parse(event.text("date"))
                    }.getOrNull()
                }
                .firstOrNull() ?: return@mapNotNull null
            // Only the first competition entry is read; its status, not the event's, decides the
            // play state.
            val competitorsData = event.items("competitions").firstOrNull() ?: return@mapNotNull null
            val competitors = competitorsData.items("competitors")
            val home = competitors.firstOrNull { it.text("homeAway") == "home" } ?: return@mapNotNull null
            val away = competitors.firstOrNull { it.text("homeAway") == "away" } ?: return@mapNotNull null
            val status = competitorsData.obj("status").obj("type").text("state")
            // Only "in" and "post" are recognised; any other or missing state counts as upcoming.
            val playStatus = when (status) {
                "in" -> MatchPlayStatus.LIVE
                "post" -> MatchPlayStatus.FINISHED
                else -> MatchPlayStatus.UPCOMING
            }
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in Int; old finished or
            // still-upcoming events are skipped, live ones are kept.
            if (start.time < now.time - 24 * 60 * 60 * 1_000 && playStatus != MatchPlayStatus.LIVE) return@mapNotNull null
            // The logo comes from the payload's first league, so every match from one payload gets
            // the same logo.
            val logo = data.items("leagues").firstOrNull()?.items("logos")?.firstOrNull()?.text("href")
            // Days are compared as calendar dates in São Paulo, not as a 24-hour window.
            val day = if (dayFormat.format(start) == dayFormat.format(now)) "hoje" else jsonFormat.format(start)
            FootballMatch(
                competition = competition,
                leagueLogo = logo,
                date = day,
                time = timeFormat.format(start),
                team1 = home.obj("team").text("displayName"),
                team2 = away.obj("team").text("displayName"),
                team1Logo = home.obj("team").text("logo"),
                team2Logo = away.obj("team").text("logo"),
                score1 = if (playStatus == MatchPlayStatus.UPCOMING) "-" else home.text("score", "-"),
                score2 = if (playStatus == MatchPlayStatus.UPCOMING) "-" else away.text("score", "-"),
                period = when (playStatus) {
                    MatchPlayStatus.LIVE -> "AO VIVO"
                    MatchPlayStatus.FINISHED -> "ENCERRADO"
                    else -> ""
                },
                playStatus = playStatus,
                channels = emptyList<FootballChannel>()
            )
        }
    }

    /**
     * Lowercases, splits accents off with NFD, removes the combining marks and then anything
     * outside a-z0-9; "São Paulo FC" becomes "saopaulofc".
     */
    internal fun normalize(value: String): String =
        Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace("[^a-z0-9]+".toRegex(), "")

    internal fun brazilian(match: FootballMatch): Boolean {
        val normalized = normalize(match.competition)
        // Substring test on the normalized name, so "Copa do Brasil" ("copadobrasil") matches; the
        // "brasil" check already covers "brasileir".
        return "brasileir" in normalized || "brasil" in normalized || "brazil" in normalized
    }

    /**
     * A supplement match is dropped only if a Brazilian primary match has the same normalized
     * team1 and team2 in the same order; primary entries are never removed, and duplicates within
     * the supplement stay.
     */
    fun merge(primary: List<FootballMatch>, supplement: List<FootballMatch>): List<FootballMatch> = (primary + supplement.filterNot { match ->
        primary.any {
            brazilian(it) &&
                normalize(it.team1) == normalize(match.team1) &&
                normalize(it.team2) == normalize(match.team2)
        }
    }).sortedWith(
        compareBy<FootballMatch> { if (brazilian(it)) 0 else 1 }
            .thenBy {
                // FINISHED and any other status rank last.
                when (it.playStatus) {
                    MatchPlayStatus.LIVE -> 0
                    MatchPlayStatus.UPCOMING -> 1
                    else -> 2
                }
            }
    )
}
