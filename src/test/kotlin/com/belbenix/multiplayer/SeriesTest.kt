/*
 * Checks series browsing, season expansion, resume prompts, the next-episode prompt and the Home
 * search picker through the app, reusing MediaTest's helpers and pinGuards. The next-episode tests
 * write position and duration straight into playerState, so the app's prompt logic reacts as if
 * playback had reached that point.
 */
package com.belbenix.multiplayer

import androidx.compose.ui.test.hasContentDescription
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Series, their seasons and episodes, the next-episode prompt and the Home search picker. */
class SeriesTest : MediaTest() {
    private fun series() { home(); card("SÉRIES"); waitFor("Herança") }

    /**
     * The short settle lets the season's episode list expand or collapse.
     */
    private fun season(name: String) { tap(name); settle(300) }

    private fun playedUntil(positionMs: Long, durationMs: Long) {
        // Writes position and duration into the player state the app watches, then settles so the
        // UI reacts.
        playerState.value = playerState.value.copy(positionMs = positionMs, durationMs = durationMs)
        settle()
    }

    @Test
    fun seriesCategoriesSearchGridAndFavourite() {
        series()
        listOf("Todos", "Continuar assistindo", "Favoritos", "Drama", "Comédia").forEach { assertTrue(it, shows(it)) }
        click("Comédia")
        waitFor("Escritório 404")
        assertFalse(shows("Herança"))
        clickDesc("Adicionar aos favoritos", "Escritório 404")
        click("Favoritos")
        until("favourite") { shows("Escritório 404") && !shows("Carregando") }
        type("Buscar", "zzz")
        waitFor("Nenhum conteúdo encontrado.")
    }


    @Test
    fun nextEpisodePromptInTheLastMinuteAdvances() {
        series()
        settings(autoResume = true)
        click("Escritório 404")
        waitFor("Temporada 1")
        season("Temporada 1")
        click("Reiniciar")
        waitFor("Proporção")
        // 1_000_000 of 1_320_000 ms leaves 320 s, outside the last minute, so no prompt should
        // show.
        playedUntil(1_000_000, 1_320_000)
        assertFalse(shows("Próximo episódio"))
        // 1_290_000 leaves 30 s, inside the last minute; the write is repeated on each check until
        // the prompt names the next episode.
        until("prompt") { playedUntil(1_290_000, 1_320_000); shows("Próximo episódio: Senha Errada") }
        click("Ir para o próximo")
        until("next") { player.currentPlaybackRequest()?.contentId == "30212" }
        // For episode 30212, 1_230_000 of 1_260_000 also leaves 30 s.
        until("prompt again") { playedUntil(1_230_000, 1_260_000); shows("Próximo episódio: Backup") }
        press("Cancelar")
        assertFalse(shows("Próximo episódio"))
        // Cancelling the prompt must keep 30212 playing.
        assertEquals("30212", player.currentPlaybackRequest()!!.contentId)
        // While the episode plays, the countdown runs out and the next one starts by itself.
        compose.runOnUiThread { player.play(PlaybackRequest("30211", ContentType.EPISODE, "Reiniciar", "mp4", null, parentId = "302"), "demo" to "demo123") }
        until("advances") {
            // Playing and not buffering 30 s before the end, rewritten with a one-second settle
            // each time, lets the countdown run out until 30212 starts.
            playerState.value = playerState.value.copy(positionMs = 1_290_000, durationMs = 1_320_000, isPlaying = true, isBuffering = false)
            settle(1_000)
            player.currentPlaybackRequest()?.contentId == "30212"
        }
    }

    @Test
    fun adultSeriesCategoryHidesArtworkAndEpisodesNeedThePin() {
        series()
        click("Adultos")
        waitFor("Série Adulta")
        // Adult series cards must show the Conteúdo protegido placeholder.
        assertTrue(compose.onAllNodes(hasContentDescription("Conteúdo protegido")).fetchSemanticsNodes().isNotEmpty())
        click("Série Adulta")
        waitFor("Temporada 1")
        pinGuards(PlaybackRequest("30901", ContentType.EPISODE, "Episódio 1", "mp4", null, parentId = "309"))
    }

    @Test
    fun homeSearchPickerOpensMoviesOrSeries() {
        home()
        select("FUTEBOL")
        card("BUSCAR")
        // The picker offers series or movies; each choice must open its grid, recognised by a
        // title from that catalog.
        waitFor("Search what exactly?")
        tap("Search Series")
        waitFor("Herança")
        back()
        waitFor("BUSCAR")
        tap("BUSCAR")
        waitFor("Search what exactly?")
        tap("Search Movies")
        waitFor("Corrida Final")
    }

    @Test
    fun anEpisodeWithASavedPositionAsksToResume() {
        series()
        settings(autoResume = false)
        val catalog = container.catalogRepository
        // With autoResume off, the 65_000 ms saved for episode 30211 must raise the dialog and
        // offer 01:05.
        runBlocking(Dispatchers.IO) { catalog.saveWatchProgress("30211", ContentType.EPISODE, "Reiniciar", null, 65_000, 1_320_000) }
        click("Escritório 404")
        waitFor("Temporada 1")
        season("Temporada 1")
        click("Reiniciar")
        waitFor("Deseja continuar de onde parou?")
        tap("Continuar de 01:05")
        waitFor("Proporção")
        assertEquals(65_000L, player.currentPlaybackRequest()!!.resumePositionMs)
    }

    @Test
    fun aSeasonExpandsAndCollapses() {
        series()
        click("Escritório 404")
        waitFor("Temporada 1")
        // Episodes stay hidden until their season is expanded, and hide again when it is tapped a
        // second time.
        assertFalse(shows("Reiniciar"))
        season("Temporada 1")
        waitFor("Reiniciar")
        season("Temporada 1")
        waitGone("Reiniciar")
    }
}
