/*
 * Drives football and watch appointments end to end with the shared AppTest helpers. football()
 * signs in, follows Home's featured strip and waits for the match list. Other tests build their
 * own FootballViewModel from the container's parts, either to put a failing feed in front of the
 * real one or to call scheduleMatch directly. Appointments are kept in
 * container.watchAppointments, which the screen and the view models built here both use, and which
 * the countdown dialog reads.
 */
package com.belbenix.multiplayer

import androidx.compose.ui.test.hasText
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.remote.api.FootballApiService
import com.belbenix.multiplayer.data.repository.FootballRepository
import com.belbenix.multiplayer.data.repository.WatchAppointment
import androidx.compose.runtime.mutableStateOf
import com.belbenix.multiplayer.ui.football.scheduleMatch
import com.belbenix.multiplayer.ui.football.FootballViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Football and watch appointments, from Home through MainActivity against the stub's feed. */
class FootballTest : AppTest() {
    /**
     * Waiting for the featured match title first makes sure the strip has loaded before its header
     * is clicked; "PRÓXIMOS" then confirms the match list is on screen.
     */
    private fun football() {
        home()
        waitFor("Grêmio  ×  Internacional") // the featured strip: the first live match
        click("JOGO EM DESTAQUE")
        waitFor("PRÓXIMOS")
    }

    /**
     * Null when nothing is requested, so comparing it with an id fails the assertion instead of
     * throwing.
     */
    private fun playing() = container.playerManager.currentPlaybackRequest()?.contentId

    /**
     * Top edge in root coordinates: a smaller value is drawn higher, which is how on-screen order
     * is compared.
     */
    private fun top(text: String) = node(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun homeStripOpensTodaysMatchesByStatusFilteredByCompetition() {
        football()
        // Before any filter, live, upcoming and other matches all show together.
        assertTrue(shows("AO VIVO") && shows("Grêmio") && shows("Real Madrid"))
        click("BRASILEIRÃO SÉRIE A")
        // Filtering by this competition leaves only finished matches such as Flamengo's, so the
        // live match and the upcoming section disappear.
        assertTrue(shows("ENCERRADOS") && shows("Flamengo") && !shows("Grêmio") && !shows("PRÓXIMOS"))
        click("Todos")
        assertTrue(shows("Grêmio"))
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryLoads() {
        home()
        // A captured var read on every getMatches call, so flipping it switches the feed without
        // rebuilding anything.
        var fail = true
        val c = container
        val api = c.footballApiService
        // Delegation forwards every other member to the real service; only getMatches is
        // intercepted.
        val feed = object : FootballApiService by api {
            override suspend fun getMatches(url: String) = if (fail) error("Sem jogos") else api.getMatches(url)
        }
        // The test waits for an error without calling loadMatches, so building the view model
        // already starts a load.
        val vm = compose.runOnUiThread {
            FootballViewModel(FootballRepository(feed, c.panelRepository), c.catalogRepository, c.authRepository, c.playerManager, c.watchAppointments)
        }
        until("load fails") { vm.uiState.value.matchesState is UiState.Error }
        // The message given to error() reaches UiState.Error unchanged.
        assertEquals("Sem jogos", (vm.uiState.value.matchesState as UiState.Error).message)
        fail = false
        compose.runOnUiThread { vm.loadMatches() }
        until("load succeeds") { vm.uiState.value.matchesState is UiState.Success }
        // With no filter chosen, all five of the stub's matches reach the filtered list.
        assertEquals(5, vm.uiState.value.filteredMatches.size)
    }

    @Test
    fun broadcasterFindsItsChannelsPreviewsInPlaceAndOpensFullscreen() {
        football()
        click("SporTV 2")
        // Two nodes with the same text: the broadcaster's label and the channel that was found for
        // it.
        until("channels found") { compose.onAllNodes(hasText("SporTV 2")).fetchSemanticsNodes().size == 2 }
        // Index 1 is the found channel, not the label that was clicked first.
        click("SporTV 2", index = 1)
        waitFor("Abrir em tela cheia")
        // The channel previews in place under a fullscreen button while 102 already plays.
        assertEquals("102", playing())
        click("Abrir em tela cheia")
        until("fullscreen") { !shows("Abrir em tela cheia") }
        // Going fullscreen keeps the same request playing instead of starting another.
        assertEquals("102", playing())
    }

    @Test
    fun agendarRejectsABadTimeThenStoresAndListsSortedByStart() {
        football()
        val c = container
        val vm = compose.runOnUiThread { FootballViewModel(c.footballRepository, c.catalogRepository, c.authRepository, c.playerManager, c.watchAppointments) }
        // The repository is called directly, off the main thread.
        val match = runBlocking(Dispatchers.IO) { c.footballRepository.getTodayMatches() }.first { it.team1 == "Real Madrid" }
        // single() also asserts that exactly one channel is offered for this match.
        val espn = runBlocking(Dispatchers.IO) { vm.scheduleChannels(match) }.single()
        // Two days ahead (86_400_000 ms per day), so "Depois" starts after the match and has to be
        // listed below it.
        val later = System.currentTimeMillis() + 86_400_000L * 2
        c.watchAppointments.add(WatchAppointment(owner = "demo", title = "Depois", startsAt = later, endsAt = later + 1, channel = espn))
        var closed = false
        val error = mutableStateOf("")
        // Each call passes fresh states: the match's date, the given time, "0", the shared error
        // and the ESPN channel; the close callback sets closed.
        fun schedule(time: String) = runBlocking(Dispatchers.IO) {
            scheduleMatch(vm, match, { closed = true }, mutableStateOf(match.date), mutableStateOf(time), mutableStateOf("0"), error, mutableStateOf(espn))
        }
        // 25:99 is no time of day, so the error is set and the dialog stays open.
        schedule("25:99")
        assertEquals("Data ou horário inválido." to false, error.value to closed)
        schedule(match.time)
        assertTrue(closed)
        // The stored list keeps insertion order, "Depois" first; only the screen sorts by start,
        // as the last check shows.
        assertEquals(listOf("Depois", "Real Madrid × Barcelona"), c.watchAppointments.items.value.map { it.title })
        waitFor("Real Madrid × Barcelona")
        assertTrue(top("Real Madrid × Barcelona") < top("Depois"))
    }

    @Test
    fun dueAppointmentCountsDownCanBeCancelledAndTunesInFullscreen() {
        home()
        val c = container
        val (sportv, sportv2) = runBlocking(Dispatchers.IO) { c.catalogRepository.getLiveChannels("1") }
            .let { list -> list.first { it.name == "SporTV" } to list.first { it.name == "SporTV 2" } }
        // Adds an appointment that starts inMs from now and lasts 1 s; each add is expected to
        // return null.
        fun due(channel: com.belbenix.multiplayer.domain.model.LiveChannel, inMs: Long): WatchAppointment {
            val at = System.currentTimeMillis() + inMs
            return WatchAppointment(owner = "demo", title = "Jogo", startsAt = at, endsAt = at + 1_000, channel = channel)
                .also { assertEquals(null, container.watchAppointments.add(it)) }
        }
        // 12 s and 14 s leave time for SporTV's countdown to show and be cancelled before SporTV
        // 2's begins.
        val cancelled = due(sportv, 12_000)
        due(sportv2, 14_000)
        waitFor("Abrindo SporTV em")
        press("Cancelar")
        // Cancelling marks the appointment handled instead of removing it.
        assertTrue(container.watchAppointments.items.value.first { it.id == cancelled.id }.handled)
        waitFor("Abrindo SporTV 2 em")
        // 102 is SporTV 2, the appointment that was not cancelled.
        until("tuned") { playing() == "102" }
        assertTrue(container.watchAppointments.items.value.all { it.handled })
        // Home's card text disappears once the fullscreen player covers it.
        until("fullscreen") { !shows("TV AO VIVO") }
    }
}
