/*
 * Tests the live channel list, the mini player, the fullscreen player and the programme guide
 * through MainActivity, plus LiveViewModel instances built straight on the container's
 * repositories and player. ExoPlayer does not decode here, so tests follow playbackState and the
 * current request instead of frames. Where a state only real playback would produce is needed,
 * they write it into playerState or hand it to PlayerStateCollector. live() reaches the list,
 * fullscreen() plays a channel in the mini player and then opens it, and sideCategory() walks the
 * fullscreen side panel. Recordings, alarms and appointments are checked in their stores after the
 * UI has acted.
 */
package com.belbenix.multiplayer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.belbenix.multiplayer.core.recording.RecordingStore
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.live.PlayerStateCollector
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import android.app.AlarmManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.onNodeWithText
import java.io.File

/** Live TV and the fullscreen player, driven through MainActivity against the stub. */
class LiveTest : AppTest() {
    /**
     * Read again on every access, so the conditions passed to until see each new state.
     */
    private val playing get() = player.playbackState.value

    /** Opens Live and waits for the list once Home's transition has ended (Home also names channels). */
    private fun live() { home(); click("TV AO VIVO"); waitFor("Buscar canal"); settle(2_000); waitFor("SporTV 2") }

    private fun clickDesc(desc: String) { compose.onNode(hasContentDescription(desc)).performClick(); settle() }

    /**
     * Gets the same dependencies the Live screen's view model gets; callers build it on the UI
     * thread.
     */
    private fun viewModel() = LiveViewModel(container.catalogRepository, container.authRepository, player)



    @Test
    fun firstClickPlaysMiniSecondOpensFullscreenWithAccountStream() {
        live()
        click("SporTV")
        // The first click starts the mini player on 101 without leaving the list.
        until("playing 101") { playing.contentId == "101" }
        assertTrue(shows("● Reproduzindo"))
        // The stub's log holds the stream path with the account's user and password, which shows
        // the request used the signed-in account.
        until("stream request") { File("target/stub-server.log").readText().contains("/live/demo/demo123/101.") }
        // A second click on the channel that is already playing opens fullscreen; "Proporção" is a
        // fullscreen control.
        click("SporTV")
        waitFor("Proporção")
        assertEquals("101", playing.contentId)
    }

    @Test
    fun requestedChannelOpensAndPlays() {
        home()
        val vm = playLive("202")
        // Opening a channel through the view model also records it as the playing selection.
        assertEquals("202", vm.uiState.value.selectionState.playingChannelId)
    }

    @Test
    fun starTogglesFavouriteAtOnce() {
        live()
        // The first clickable node inside ESPN's row is its star, and one click marks it as a
        // favourite with no dialog.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("ESPN")))[0].performClick()
        // The favourites category then lists ESPN only.
        click("Favoritos")
        waitFor("ESPN")
        assertFalse(shows("SporTV"))
    }


    /**
     * Clicks the first node described "Voltar", the screen's back button.
     */
    private fun back() { compose.onAllNodes(hasContentDescription("Voltar"))[0].performClick(); settle() }

    /** Opens [category] in the fullscreen player's side panel. */
    private fun sideCategory(category: String) { click("Canais"); waitFor("‹ Categorias"); click("‹ Categorias"); waitFor(category); click(category) }

    /** Plays [name] in the mini player and opens it fullscreen. */
    private fun fullscreen(name: String, id: String) {
        // The first click plays in the mini player, and the second, once the channel plays, opens
        // fullscreen.
        live(); click(name); until("playing $id") { playing.contentId == id }; click(name); waitFor("Proporção")
    }

    @Test
    fun automaticQualityToggles() {
        live()
        // Automatic quality starts selected, and one click clears it.
        compose.onNodeWithText("Qualidade automática").assertIsSelected()
        click("Qualidade automática")
        compose.onNodeWithText("Qualidade automática").assertIsNotSelected()
    }

    @Test
    fun fullscreenPausesCyclesAspectAndBackKeepsLive() {
        fullscreen("SporTV", "101")
        // The button's description follows the state, so either description is matched.
        compose.onAllNodes(hasContentDescription("Pausar") or hasContentDescription("Reproduzir"))[0].performClick(); settle()
        assertFalse(player.player.playWhenReady)
        compose.onAllNodes(hasContentDescription("Pausar") or hasContentDescription("Reproduzir"))[0].performClick(); settle()
        assertTrue(player.player.playWhenReady)
        val aspect = playing.aspectMode // the settings' default, which another test may have changed
        // Each press moves the aspect to next(), and the label and the player state follow it.
        click("Proporção: ${aspect.label}")
        waitFor("Proporção: ${aspect.next().label}")
        assertEquals(aspect.next(), playing.aspectMode)
        back()
        waitFor("Buscar canal")
        // Leaving fullscreen returns to the list while the channel keeps playing.
        assertEquals("101", playing.contentId)
    }

    @Test
    fun vodFullscreenSeeksAndLeavingReleasesThePlayer() {
        home()
        // Home cards open on the second click.
        repeat(2) { compose.onAllNodes(hasText("FILMES"))[0].performClick(); settle() }
        waitFor("Corrida Final")
        click("Corrida Final")
        waitFor("ASSISTIR")
        click("ASSISTIR")
        waitFor("Proporção")
        clickDesc("Avançar 10 segundos")
        // Starting from 0, seeking forward 10 s lands at 10_000 ms and seeking back returns to 0.
        assertEquals(10_000L, player.player.currentPosition)
        clickDesc("Voltar 10 segundos")
        assertEquals(0L, player.player.currentPosition)
        back()
        waitGone("Proporção")
        // Leaving a VOD's fullscreen clears both the request and the state's content id.
        until("released") { player.currentPlaybackRequest() == null && playing.contentId.isEmpty() }
    }


    @Test
    fun searchFiltersChannelsAndAnEmptyResultSaysSo() {
        live()
        type("Buscar canal", "cnn")
        waitFor("CNN Brasil")
        assertFalse(shows("SporTV 2") || shows("ESPN"))
        // The field is found by its current value, "cnn", and its text is replaced.
        fill("cnn", "zzz")
        waitFor("Nenhum canal encontrado.")
    }

    @Test
    fun aPlayingChannelIsSavedAsRecentAndRestoredOnReturn() {
        home()
        val vm = playLive("202")
        // The stub's packets hold no media, so ExoPlayer never leaves buffering under Robolectric:
        // the state the player reports once a channel plays is handed to the view model's collector.
        val state = playing.copy(isPlaying = true, isBuffering = false)
        runBlocking(Dispatchers.IO) { PlayerStateCollector(AtomicReference(null), vm).emit(state) }
        // Stopping first means that returning to Live has to restore the channel from the saved
        // recent.
        compose.runOnUiThread { player.stopPlayback() }
        click("TV AO VIVO")
        // Opening Live plays the recent channel, 202, again.
        until("restored") { playing.contentId == "202" }
        waitFor("Recentes")
        click("Recentes")
        waitFor("CNN Brasil")
        // Recentes lists only CNN Brasil, the channel that played.
        assertFalse(shows("SporTV 2") || shows("GloboNews"))
    }

    /**
     * Matches guide rows whose text includes an exact "HH:MM - HH:MM" range; the anchors keep
     * other times out.
     */
    private val timeLabel = SemanticsMatcher("programme time") { node ->
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { Regex("""^\d\d:\d\d - \d\d:\d\d$""").matches(it.text) } == true
    }

    /** The title the focused channel's guide shows for its [index]th programme (the stub's titles follow the clock). */
    private fun title(index: Int) = compose.onAllNodes(timeLabel)[index].fetchSemanticsNode().config[SemanticsProperties.Text][1].text

    /** Opens the dialog of the [index]th programme of the focused channel's guide. */
    private fun programme(index: Int) { compose.onAllNodes(timeLabel)[index].performClick(); settle(); waitFor("Fechar") }

    @Test
    fun guideProgrammeSchedulesWatchingCancelsItRecordsNowAndSchedulesARecording() {
        live()
        // Indexes 0 to 2 are used below, so at least three programmes must be listed.
        until("the guide lists three programmes") { compose.onAllNodes(timeLabel).fetchSemanticsNodes().size > 2 }
        programme(1)
        press("Agendar para assistir")
        waitGone("Fechar")
        // Scheduling to watch adds exactly one appointment, on channel 101.
        assertEquals("101", container.watchAppointments.items.value.single().channel.id)
        waitFor("Assistir agendado")
        programme(1)
        // Opening the same programme again offers to cancel its appointment.
        press("Cancelar agendamento")
        waitFor("Agendamento para assistir cancelado.")
        press("Fechar")
        waitGone("Fechar")
        programme(0)
        // Programme 0 is the one on air, so it is recorded now.
        press("Gravar agora")
        waitGone("Fechar")
        val store = RecordingStore(compose.activity)
        assertEquals("101", store.list().single().channelId)
        // The recording's end is rounded up past the next programme's start, so the one after is scheduled.
        val later = title(2)
        programme(2)
        // With exact alarms disallowed, pressing asks for the permission; after they are allowed,
        // the same press schedules.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        press("Agendar gravação")
        waitFor("Permita alarmes e lembretes e confirme novamente.")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        press("Agendar gravação")
        waitGone("Fechar")
        until("scheduled") { store.list().any { it.title == later } }
        val alarms = shadowOf(compose.activity.getSystemService(AlarmManager::class.java))
        // The exact alarm fires at the scheduled recording's start.
        assertEquals(store.list().single { it.title == later }.start, alarms.peekNextScheduledAlarm()?.triggerAtTime)
    }

    @Test
    fun sidePanelSwitchesCategoryThenChannel() {
        fullscreen("SporTV", "101")
        sideCategory("Notícias")
        waitFor("CNN Brasil")
        click("CNN Brasil")
        // 202 is CNN Brasil, chosen from the side panel without leaving fullscreen.
        until("plays 202") { playing.contentId == "202" }
    }

    @Test
    fun protectedChannelInFullscreenAsksForThePin() {
        fullscreen("SporTV", "101")
        sideCategory("Adultos")
        waitFor("Canal Adulto")
        click("Canal Adulto")
        waitFor("Conteúdo protegido. Informe o PIN para assistir.")
        waitFor("Digite seu PIN")
        // enter picks the last field labelled PIN, the dialog's, over anything behind it.
        enter("PIN", "0000")
        press("Desbloquear")
        until("plays 901") { playing.contentId == "901" }
    }

    @Test
    fun playbackErrorShowsRetryThatStartsAgain() {
        fullscreen("SporTV", "101")
        // Login has stored credentials, so !! holds here.
        val creds = container.authRepository.let { runBlocking(Dispatchers.IO) { it.getStoredCredentials()!! } }
        // The stub serves nothing at this path, so playback fails and offers a retry.
        compose.runOnUiThread { player.play(PlaybackRequest("404", ContentType.LIVE, "Sem sinal", null, "${StubServer.base}/nope.ts"), creds) }
        waitFor("Tentar novamente")
        press("Tentar novamente")
        // Retrying clears the error and keeps the same request.
        assertEquals(null, playing.errorMessage)
        assertEquals("404", player.currentPlaybackRequest()?.contentId)
    }

    @Test
    fun playbackIsRefusedWhileAccessIsDenied() {
        home()
        val vm = compose.runOnUiThread { viewModel() }
        // While accessProblem holds a message, playback is refused, but the channel is still
        // chosen.
        container.authRepository.accessProblem.value = "Acesso indisponível. Fale com o suporte."
        compose.runOnUiThread { vm.openChannel("202") }
        until("chosen") { vm.uiState.value.selectionState.playingChannelId == "202" }
        // A second of clock gives any play call time to run, so a null request shows it was
        // refused.
        settle(1_000)
        assertEquals(null, player.currentPlaybackRequest())
        container.authRepository.accessProblem.value = null
        // Once the problem is cleared, the same call plays.
        compose.runOnUiThread { vm.openChannel("202") }
        until("plays 202") { playing.contentId == "202" }
    }

    @Test
    fun aFailedLoadShowsItsErrorAndRetryLoads() {
        home()
        var fail = true
        val vm = compose.runOnUiThread { LiveViewModel(failingCatalog { fail }, container.authRepository, player) }
        // The failing categories request shows as an error before any channels load.
        until("load fails") { vm.uiState.value.categoriesState is UiState.Error }
        fail = false
        // Loading categories again also loads channels, so waiting for channelsState covers both.
        compose.runOnUiThread { vm.loadCategories() }
        until("retry loads") { vm.uiState.value.channelsState is UiState.Success }
        assertTrue((vm.uiState.value.categoriesState as UiState.Success).data.any { it.name == "Esportes" })
    }

    @Test
    fun channelVariantsOfferTheirQualities() {
        live()
        click("GloboNews")
        // GloboNews has several variants, and 201, the best one, plays first.
        until("plays the best variant") { playing.contentId == "201" }
        waitFor("SD")
        click("SD")
        // Choosing SD switches the request to that variant's id, 203.
        until("plays SD") { playing.contentId == "203" }
    }

    @Test
    fun controlsHideAfterTheirTimeoutWhilePlaying() {
        fullscreen("SporTV", "101")
        // Marking the state as playing starts the controls' hide timer.
        playerState.value = playerState.value.copy(isPlaying = true)
        // 500 ms before the timeout the controls still show; 1 s later the timeout has passed.
        settle(player.controlsTimeoutSec * 1_000L - 500)
        assertTrue(shows("Proporção"))
        settle(1_000)
        waitGone("Proporção")
    }
}
