/*
 * Tests the repositories of the application's container against the local stub server, which
 * StubServer.start launches before the class runs. Every suspend call goes through io(), which
 * blocks the test thread on Dispatchers.IO so its results can be asserted directly. The tests
 * cover login and per-account stored values, catalog listing and decoding, Room-backed favourites
 * and history, football matches and their statuses, a football fallback when the feed fails, and
 * the panel client. Two tests build their own PanelRepository or FootballRepository with a failing
 * client or feed instead of using the container's.
 */
package com.belbenix.multiplayer

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.multiplayer.data.remote.api.FootballApiService
import com.belbenix.multiplayer.data.remote.dto.FootballMatchDto
import com.belbenix.multiplayer.data.repository.FootballRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.MatchPlayStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** The data layer as AppContainer joins it, against stubs/server.py. */
@RunWith(AndroidJUnit4::class)
class StubBackedDataTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.start()
    }

    /**
     * The container belongs to the application instance that the AndroidJUnit4 runner creates.
     * Every test here shares it.
     */
    private val container = ApplicationProvider.getApplicationContext<MultiPlayerApplication>().container

    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Returns the failure's message, or null when the login succeeds. rememberMe is false, so a
     * failed attempt does not ask for the credentials to be stored.
     */
    private fun loginError(user: String, password: String) =
        io { runCatching { container.authRepository.login(user, password, rememberMe = false) }.exceptionOrNull()?.message }

    @Test
    fun loginAcceptsTheActiveAccountAndRefusesAWrongPasswordOrAnExpiredOne() {
        assertEquals("Usuário ou senha incorretos.", loginError("demo", "errada"))
        // The expired account is refused with its own message, separate from the wrong-password
        // one.
        assertEquals("Sua conta expirou. Entre em contato com o provedor.", loginError("vencido", "vencido123"))
        // After the two refused logins, no credentials are stored.
        assertEquals(null, io { container.authRepository.getStoredCredentials() })
        assertEquals("demo", io { container.authRepository.login("demo", "demo123", rememberMe = true) }.username)
        // A login with rememberMe = true stores the user and password pair.
        assertEquals("demo" to "demo123", io { container.authRepository.getStoredCredentials() })
        // Each account keeps its own last live channel.
        io { container.authRepository.saveLastLiveChannel("101") }
        // Switching the session directly makes getLastLiveChannel answer for that user without a
        // new login.
        container.credentialStorage.setSessionCredentials("vencido", "vencido123")
        assertEquals(null, io { container.authRepository.getLastLiveChannel() })
        container.credentialStorage.setSessionCredentials("demo", "demo123")
        assertEquals("101", io { container.authRepository.getLastLiveChannel() })
    }

    @Test
    fun catalogListsFiltersByCategoryAndDecodesSeriesAndEpg() = io {
        container.authRepository.login("demo", "demo123", rememberMe = true)
        val catalog = container.catalogRepository
        // Category "1" is Esportes, and the live channels below are filtered by that id.
        assertTrue(catalog.getLiveCategories().any { it.id == "1" && it.name == "Esportes" })
        assertEquals(setOf("SporTV", "SporTV 2", "Premiere", "ESPN"), catalog.getLiveChannels("1").map { it.name }.toSet())
        assertEquals(setOf("Corrida Final", "Cidade em Chamas"), catalog.getMovies("10").map { it.name }.toSet())
        assertEquals(listOf("Comédia"), catalog.getMovieCategories().filter { it.id == "11" }.map { it.name })
        assertEquals(listOf("Escritório 404"), catalog.getSeries("21").map { it.name })
        val (series, seasons) = catalog.getSeriesDetails("301")
        assertEquals("Herança", series.name)
        // Seasons come back in order, each with its episode titles in order.
        assertEquals(listOf(1 to listOf("O Testamento", "A Partilha"), 2 to listOf("Volta para Casa", "Colheita")),
            seasons.map { season -> season.seasonNumber to season.episodes.map { it.title } })
        val epg = catalog.getShortEpg("101", limit = 3)
        assertEquals(3, epg.size)
        // limit = 3 caps the list at three entries. Only membership in the known titles is
        // checked, and the title list is the failure message.
        assertTrue(epg.map { it.title }.toString(), epg.all { it.title in setOf("Seleção SporTV", "Futebol ao vivo", "Redação SporTV") })
    }

    @Test
    fun favouritesAndWatchHistoryAreKeptInRoom() = io {
        val catalog = container.catalogRepository
        // toggleFavorite returns true when it adds the item and false when it removes it.
        assertTrue(catalog.toggleFavorite("201", ContentType.MOVIE, "Corrida Final", null))
        assertEquals(listOf("201"), catalog.observeFavorites().first().map { it.contentId })
        assertFalse(catalog.toggleFavorite("201", ContentType.MOVIE, "Corrida Final", null))
        assertTrue(catalog.observeFavorites().first().isEmpty())
        catalog.saveWatchProgress("30101", ContentType.EPISODE, "O Testamento", null, 60_000, 120_000, "301", 1, 1)
        // A second save for the same content id replaces the first one, so the history keeps a
        // single row at 90_000 ms.
        catalog.saveWatchProgress("30101", ContentType.EPISODE, "O Testamento", null, 90_000, 120_000, "301", 1, 1)
        val history = catalog.observeWatchHistory(ContentType.EPISODE).first()
        assertEquals(listOf(Triple("30101", 90_000L, "301")), history.map { Triple(it.contentId, it.progressMs, it.parentId) })
        // History is split by content type, so an episode never shows under MOVIE.
        assertTrue(catalog.observeWatchHistory(ContentType.MOVIE).first().isEmpty())
    }

    @Test
    fun footballMatchesAreMappedWithTheirStatus() = io {
        val matches = container.footballRepository.getTodayMatches()
        val byTeam = matches.associateBy { it.team1 }
        assertEquals(MatchPlayStatus.FINISHED, byTeam.getValue("Flamengo").playStatus)
        assertEquals("2" to "1", byTeam.getValue("Flamengo").let { it.score1 to it.score2 })
        assertEquals(MatchPlayStatus.LIVE, byTeam.getValue("Corinthians").playStatus)
        assertEquals(listOf("Premiere", "SporTV"), byTeam.getValue("Corinthians").channels.map { it.name })
        assertEquals(MatchPlayStatus.UPCOMING, byTeam.getValue("Real Madrid").playStatus)
        // A match that has not started shows "-" as its score.
        assertEquals("-", byTeam.getValue("Real Madrid").score1)
        // Live first, then upcoming, then finished.
        assertEquals(matches.map { it.playStatus }.sortedBy { it.ordinal }, matches.map { it.playStatus })
    }

    @Test
    fun footballKeepsALeaguesMatchesWhenTheFeedFails() = io {
        // The panel is out of reach, so its league scoreboards stay on; only Série B has a match.
        val panel = PanelRepository(ApplicationProvider.getApplicationContext(), OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build(), container.json)
        // One event whose competition state is "in", with Santos at home and Bahia away.
        val scoreboard = Json.parseToJsonElement("""{"events": [{"date": "2026-12-18T22:00Z", "competitions": [{"status": {"type": {"state": "in"}},
            "competitors": [{"homeAway": "home", "team": {"displayName": "Santos"}}, {"homeAway": "away", "team": {"displayName": "Bahia"}}]}]}]}""").jsonObject
        val feed = object : FootballApiService {
            // error() throws, so fetching the main match list always fails in this test.
            override suspend fun getMatches(url: String): List<FootballMatchDto> = error("Sem jogos")
            // Only scoreboard URLs that contain "bra.2" get the event; every other league gets an
            // empty object.
            override suspend fun getScoreboard(url: String) = if ("bra.2" in url) scoreboard else JsonObject(emptyMap())
        }
        // The failing feed is survived: the one scoreboard match still comes through.
        assertEquals(listOf("Santos"), FootballRepository(feed, panel).getTodayMatches().map { it.team1 })
    }

    @Test
    fun panelClientRegistersReadsStateAndFilesAReport() = io {
        val panel = container.panelClient
        // State is read only after refresh(), which fills it.
        panel.refresh()
        assertEquals(panel.deviceId, panel.state.value?.text("device_id"))
        // A report returns an id made of "R" and four digits.
        assertTrue(panel.report(mapOf("message" to "Canal travando")).matches(Regex("R\\d{4}")))
        // A blank message is refused with this error text.
        assertEquals("Descreva o problema.", runCatching { panel.report(mapOf("message" to " ")) }.exceptionOrNull()?.message)
    }
}
