/*
 * Builds today's football match list by fetching several sources at once on the IO dispatcher and
 * merging them. The panel config supplies the primary games URL and decides whether the ESPN
 * league scoreboards are queried. Primary DTOs are mapped to domain matches with an inferred play
 * status, then combined with the librarian feed and three league scoreboards. The result is
 * de-duplicated by stable key and ordered live, upcoming, finished, then by date and kickoff time.
 * A failure of the primary feed only surfaces when the other sources leave nothing usable.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.BuildConfig
import com.belbenix.multiplayer.data.remote.api.FootballApiService
import com.belbenix.multiplayer.data.remote.dto.FootballMatchDto
import com.belbenix.multiplayer.domain.model.FootballChannel
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.MatchPlayStatus
import com.belbenix.multiplayer.domain.model.PanelConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class FootballRepository(
    internal val api: FootballApiService,
    private val panelRepository: PanelRepository
) {

    suspend fun getTodayMatches(): List<FootballMatch> = withContext(Dispatchers.IO) {
        // A forced refresh is tried first, and any failure falls back to the cached or empty
        // config, so the config lookup never aborts the call.
        val panel = runCatching { panelRepository.fetchConfig(forceRefresh = true) }
            .getOrElse { panelRepository.getCachedOrEmpty() }
        val primaryUrl = panel.gamesApiUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_GAMES_URL

        coroutineScope {
            // The primary fetch is wrapped in a Result, so its failure does not cancel the sibling
            // async jobs in this coroutineScope.
            val primaryDeferred = async { fetchPrimaryMatches(this@FootballRepository, primaryUrl) }
            val brazil = { league: String, name: String ->
                async { fetchBrazilMatches(panel, this@FootballRepository, league, name) }
            }
            val librarianDeferred = async { BrazilLibrarianApi.fetchGames(BuildConfig.DEBUG) }
            val espnDeferred = brazil("bra.1", "BRASILEIRÃO SÉRIE A")
            val serieBDeferred = brazil("bra.2", "BRASILEIRÃO SÉRIE B")
            val copaBrasilDeferred = brazil("bra.copa_do_brazil", "COPA DO BRASIL")

            // All five jobs are already running concurrently, so the order of these awaits does
            // not affect timing.
            val primary = primaryDeferred.await()
            val librarian = librarianDeferred.await()
            val espn = espnDeferred.await()
            val serieB = serieBDeferred.await()
            val copaBrasil = copaBrasilDeferred.await()

            val primaryAndLibrarian = primary.mergeServerAndLibrarian(librarian)

            // A primary failure is rethrown here only when the librarian and every league returned
            // nothing.
            if (espn.isEmpty() && serieB.isEmpty() && copaBrasil.isEmpty()) {
                primaryAndLibrarian.onFailure { throw it }
            }

            buildList {
                // Because distinctBy keeps the first occurrence, primary and librarian entries win
                // over scoreboard entries with the same key.
                addAll(primaryAndLibrarian.getOrDefault(emptyList()).distinctBy { it.stableKey() })
                addAll(espn)
                addAll(serieB)
                addAll(copaBrasil)
            }
                .distinctBy { it.stableKey() }
                .sortedWith(
                    compareBy<FootballMatch> {
                        when (it.playStatus) {
                            MatchPlayStatus.LIVE -> 0
                            MatchPlayStatus.UPCOMING -> 1
                            MatchPlayStatus.FINISHED -> 2
                        }
                    }.thenBy { it.dateOrder() }.thenBy { it.time }
                )
                .also { result ->
                    if (result.isEmpty()) {
                        // Second guard: an empty result combined with a failed primary rethrows
                        // that error instead of returning an empty list.
                        primary.onFailure { throw it }
                    }
                }
        }
    }

    internal fun FootballMatchDto.toDomain(): FootballMatch {
        val normalizedStatus = status.trim().uppercase()
        val hasPlacar = placarTime1.isNotBlank() || placarTime2.isNotBlank()
        // Infers the play state from the free-text status and whether a score is present
        val mappedStatus = when {
            // The finished checks run first, so a status such as "FIM" with a score present stays
            // FINISHED.
            normalizedStatus.contains("FIM") ||
                normalizedStatus.contains("ENCERR") ||
                normalizedStatus == "FT" ||
                normalizedStatus == "FINAL" -> MatchPlayStatus.FINISHED

            // For example, "45" or "2T" match the leading-digit regex, and a blank status with a
            // score present also counts as LIVE.
            normalizedStatus == "INT" ||
                normalizedStatus.contains("AO VIVO") ||
                normalizedStatus == "LIVE" ||
                normalizedStatus.contains("INTERVALO") ||
                normalizedStatus.contains("'") ||
                Regex("\\d+.*").matches(normalizedStatus) ||
                (hasPlacar && !normalizedStatus.contains("FIM")) -> MatchPlayStatus.LIVE

            else -> MatchPlayStatus.UPCOMING
        }

        return FootballMatch(
            competition = competicao,
            leagueLogo = imgCompeticaoUrl,
            date = dataJogo,
            time = horario,
            team1 = time1,
            team2 = time2,
            team1Logo = imgTime1Url,
            team2Logo = imgTime2Url,
            score1 = placarTime1.ifBlank { "-" },
            score2 = placarTime2.ifBlank { "-" },
            period = status,
            playStatus = mappedStatus,
            channels = canais.map {
                FootballChannel(
                    name = it.nome,
                    imageUrl = it.imgUrl
                )
            }
        )
    }

    companion object {
        private const val DEFAULT_GAMES_URL = "https://panel.example/retornojogosmx.json"
        /**
         * The value is 120,000 ms, which is two minutes.
         */
        const val REFRESH_INTERVAL_MS = 120_000L
    }
}

/** The panel's games feed, mapped; a failure is kept in the Result. */
internal suspend fun fetchPrimaryMatches(repository: FootballRepository, url: String): Result<List<FootballMatch>> =
    runCatching { with(repository) { api.getMatches(url).map { it.toDomain() } } }

/** ESPN scoreboard for one league; any failure or timeout yields an empty list. */
internal suspend fun fetchBrazilMatches(
    panel: PanelConfig,
    repository: FootballRepository,
    league: String,
    name: String
): List<FootballMatch> {
    if (!panel.brazilianGamesEnabled) return emptyList()
    return try {
        // Each league request is capped at eight seconds.
        withTimeout(8_000L) {
            val url = "https://site.api.espn.com/apis/site/v2/sports/soccer/$league/scoreboard"
            BrazilianFootball.parse(repository.api.getScoreboard(url), name)
        }
    } catch (_: TimeoutCancellationException) {
        emptyList()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * The primary feed with the librarian's games added; when the primary failed, the librarian's
 * games stand in for it unless there are none.
 */
internal fun Result<List<FootballMatch>>.mergeServerAndLibrarian(librarian: List<FootballMatch>): Result<List<FootballMatch>> =
    fold(
        onSuccess = { Result.success(it + librarian) },
        onFailure = { if (librarian.isEmpty()) this else Result.success(librarian) }
    )

/** One match whatever its source: the two teams, accent- and punctuation-insensitive. */
internal fun FootballMatch.stableKey(): String =
    "${BrazilianFootball.normalize(team1)} x ${BrazilianFootball.normalize(team2)}"

/** Sorts by day: "hoje" is today, dd/MM/yyyy becomes yyyy-MM-dd, other text sorts as it is. */
internal fun FootballMatch.dateOrder(): String =
    if (date.equals("hoje", true)) WatchAppointmentRules.day(System.currentTimeMillis())
    else Regex("(\\d{1,2})/(\\d{1,2})/(\\d{4})").find(date)?.destructured
        ?.let { (d, m, y) -> "$y-${m.padStart(2, '0')}-${d.padStart(2, '0')}" } ?: date
