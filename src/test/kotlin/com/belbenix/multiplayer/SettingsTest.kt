/*
 * Compose UI tests for the Settings screen, built on AppTest's helpers and its shared container
 * and player. Each test first calls settings(), which goes to Home through home() and then opens
 * the dialog from the header icon. One test flips every preference row and follows each new value
 * from the settings store into the player. Another test saves watch progress, clears the history
 * and the catalog cache, and waits for each confirmation text. The last test opens each account
 * row, waits for text from what it opened, closes it, and then checks the version line.
 */
package com.belbenix.multiplayer

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belbenix.multiplayer.data.local.datastore.PlayerSettings
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.ContentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings (issue 9), opened from Home's header. */
class SettingsTest : AppTest() {
    /** Like row(), but lets the clock run while the list scrolls, which it animates. */
    private fun pick(title: String) {
        // The clock runs freely only while the animated scroll plays out. It is switched back to
        // manual before the click, so that settle() decides when the screen catches up.
        compose.mainClock.autoAdvance = true
        compose.onNode(hasText(title) and hasClickAction()).performScrollTo()
        compose.mainClock.autoAdvance = false
        compose.onNode(hasText(title) and hasClickAction()).performClick()
        settle()
    }

    private fun settings() {
        home()
        compose.onNodeWithContentDescription("Configurações").performClick()
        waitFor("Configurações do Bob Player")
    }

    @Test
    fun settingsPersistAndReachThePlayer() {
        settings()
        val store = container.playerSettingsStore
        val before = runBlocking(Dispatchers.IO) { store.current() } // the store outlives a test in this JVM
        var stored = before
        for (title in listOf("Retomar de onde parou", "Próximo episódio automático", "Proporção padrão", "Aceleração de hardware",
            "Marcar conteúdos assistidos", "Tempo da barra do player")) {
            press(title)
            // The predicate polls the store until its value differs from the last value seen, and
            // only then records it. So every press must produce a new stored value before the next
            // row is pressed.
            until("$title stored") { runBlocking(Dispatchers.IO) { store.current() }.let { it != stored && run { stored = it; true } } }
        }
        // Expected values are toggles of the starting snapshot. The four booleans are flipped and
        // the aspect moves one step through next(). The timeout cycles 5→10 and 10→15, and any
        // other value becomes 5 (a start of 15 expects 5).
        assertEquals(PlayerSettings(!before.autoResume, !before.autoplayNextEpisode, !before.hardwareAcceleration,
            !before.showWatchedMarkers, before.defaultAspect.next(), mapOf(5 to 10, 10 to 15)[before.controlsTimeoutSec] ?: 5), stored)
        val expected = stored
        // The player takes up the settings asynchronously, so both values are polled rather than
        // asserted once.
        until("settings reach the player") {
            player.hardwareAcceleration == expected.hardwareAcceleration && player.controlsTimeoutSec == expected.controlsTimeoutSec
        }
        // The aspect is read only after the wait, from the player's playback state.
        assertEquals(expected.defaultAspect, player.playbackState.value.aspectMode)
    }

    @Test
    fun dataRowsClearWithTheirMessages() {
        settings()
        val catalog = container.catalogRepository
        runBlocking(Dispatchers.IO) { catalog.saveWatchProgress("1", ContentType.MOVIE, "Filme", null, 60_000L, 120_000L) }
        pick("Limpar histórico de reprodução")
        waitFor("Histórico de reprodução limpo.")
        // The movie progress saved above must be gone once the history is cleared.
        assertTrue(runBlocking(Dispatchers.IO) { catalog.observeWatchHistory(ContentType.MOVIE).first() }.isEmpty())
        pick("Limpar cache do catálogo")
        waitFor("Cache do catálogo limpo.")
    }

    @Test
    fun accountRowsReportAndAbout() {
        settings()
        // Each row is paired with a text that appears only in what that row opens.
        for ((title, section) in listOf("Perfil e conta" to "Código do aparelho", "Testes e troca de servidor" to "Testes disponíveis",
            "Gravações" to "Nenhuma gravação ainda.", "Controle parental" to "PIN inicial: 0000", "Relatar problema em canal" to "Conte o que aconteceu.")) {
            pick(title)
            waitFor(section)
            // The tests screen is left through "Voltar" and each dialog through "Fechar". waitGone
            // makes sure it has closed before the next row is picked.
            press(if (section == "Testes disponíveis") "Voltar" else "Fechar")
            waitGone(section)
        }
        assertTrue(shows("MultiPlayer Stub  ·  versão 1.72"))
    }
}
