/*
 * Drives the movie and series screens through the app's UI and view models against the stub
 * catalog. It checks category filters, search, favourites, watch progress, resume choices and the
 * adult PIN. MediaTest adds helpers on top of AppTest that the movie and series test classes
 * share: going back, forcing player settings and clicking an icon inside a titled card. The player
 * settings store persists across tests in the same JVM, so each test that depends on autoResume or
 * watched markers sets them first. Several tests seed watch progress through the catalog
 * repository on Dispatchers.IO before opening details, so the screens find it when they load.
 */
package com.belbenix.multiplayer

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.ui.movies.MovieDetailsViewModel
import com.belbenix.multiplayer.ui.movies.MoviesViewModel
import com.belbenix.multiplayer.ui.series.SeriesDetailsViewModel
import com.belbenix.multiplayer.ui.series.SeriesViewModel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Helpers of the movie and series tests: back, the player settings, a button found by its description. */
abstract class MediaTest : AppTest() {
    /**
     * Sends a back press through the activity's OnBackPressedDispatcher on the activity's own
     * thread, then settles so the next lookup sees the screen that back led to.
     */
    fun back() { compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle() }

    /** The settings store outlives a test in this JVM, so each test sets what it relies on. */
    fun settings(autoResume: Boolean) = container.playerSettingsStore.let { store ->
        runBlocking(Dispatchers.IO) { store.update { it.copy(autoResume = autoResume, autoplayNextEpisode = true) } }
    }

    /**
     * Changes only showWatchedMarkers and leaves the other player settings as they are;
     * runBlocking waits for the update to return before the test goes on.
     */
    fun markers(on: Boolean) = container.playerSettingsStore.let { store ->
        runBlocking(Dispatchers.IO) { store.update { it.copy(showWatchedMarkers = on) } }
    }

    /**
     * Picks the icon whose content description is desc on the one card whose text contains inside,
     * so the same icon can be told apart among many cards; taking [0] clicks the first such node
     * and fails if none matches.
     */
    fun clickDesc(desc: String, inside: String) {
        compose.onAllNodes(hasContentDescription(desc) and hasAnyAncestor(hasText(inside, substring = true)))[0].performClick()
        settle()
    }
}

/** Movies, their details and playback, favourites and watch progress, through MainActivity. */
class MoviesTest : MediaTest() {
    /**
     * Waiting for a title the stub catalog lists means the grid has loaded before later lookups.
     */
    private fun movies() { home(); card("FILMES"); waitFor("Corrida Final") }

    /**
     * ASSISTIR is the details screen's play button, so waiting for it means the details have
     * loaded.
     */
    private fun details(title: String) { click(title); waitFor("ASSISTIR") }

    /**
     * Saves progress for a movie with a fixed duration of 6_300_000 ms (105 minutes); only the
     * position varies between calls.
     */
    private fun saveProgress(id: String, title: String, positionMs: Long) = container.catalogRepository.let { repo ->
        runBlocking(Dispatchers.IO) { repo.saveWatchProgress(id, ContentType.MOVIE, title, null, positionMs, 6_300_000) }
    }

    @Test
    fun categoriesFilterSelectSearchAndEmptyResult() {
        movies()
        // Passing the name as the assertion message names whichever category chip is missing.
        listOf("Todos", "Continuar assistindo", "Favoritos", "Ação", "Comédia").forEach { assertTrue(it, shows(it)) }
        // Typing com into the category filter narrows the chip list, so Ação disappears while
        // Comédia remains.
        type("Categorias", "com")
        assertFalse(shows("Ação"))
        click("Comédia")
        waitFor("Férias Trocadas")
        assertFalse(shows("Corrida Final"))
        type("Buscar", "cidade")
        waitFor("Cidade em Chamas")
        assertFalse(shows("Férias Trocadas"))
        // A query with no match must show the empty-result message.
        type("cidade", "zzz")
        waitFor("Nenhum conteúdo encontrado.")
    }

    @Test
    fun favouritesFromGridAndDetailsListOnFavouritesScreenWhichOpensThem() {
        movies()
        clickDesc("Adicionar aos favoritos", "Corrida Final")
        // Favouriting from the grid flips only that card's icon, so exactly one Remover dos
        // favoritos description must exist afterwards.
        until("saved") { compose.onAllNodes(hasContentDescription("Remover dos favoritos")).fetchSemanticsNodes().size == 1 }
        details("Férias Trocadas")
        // The details show the year, the genre and the start of the plot.
        assertTrue(shows("2022") && shows("Comédia") && shows("Duas famílias reservam"))
        click("Adicionar aos favoritos")
        waitFor("Remover dos favoritos")
        back()
        // The Favoritos category must list both favourites saved above and no other movie.
        click("Favoritos")
        waitFor("Férias Trocadas")
        assertTrue(shows("Corrida Final") && !shows("Cidade em Chamas"))
        back()
        waitFor("TV AO VIVO")
        select("FUTEBOL")
        card("FAVORITOS")
        waitFor("Filme")
        screenshot("jmedia-favorites")
        // Opening a movie from Home's favourites card leads to its details, recognised by its plot
        // text.
        click("Corrida Final")
        waitFor("Um piloto aposentado")
    }

    @Test
    fun aFailedCategoryLoadShowsItsErrorAndRetryLoadsForMoviesAndSeries() {
        home()
        var fail = true
        // The lambda reads the local fail each time it runs, so flipping the variable switches the
        // catalog between failing and succeeding.
        val catalog = failingCatalog { fail }
        val movies = compose.runOnUiThread { MoviesViewModel(catalog) }
        val series = compose.runOnUiThread { SeriesViewModel(catalog) }
        // Both view models start loading on construction; with fail true, the category loads of
        // both movies and series must end in Error.
        until("loads fail") { movies.uiState.value.categoriesState is UiState.Error && series.uiState.value.categoriesState is UiState.Error }
        fail = false
        // After fail is cleared, loadData(forceRefresh = true) must reload both lists through to
        // Success.
        compose.runOnUiThread { movies.loadData(forceRefresh = true); series.loadData(forceRefresh = true) }
        until("retries load") { movies.uiState.value.moviesState is UiState.Success && series.uiState.value.seriesState is UiState.Success }
    }

    @Test
    fun aFailedFavouriteShowsItsErrorInTheGridsAndDetails() {
        home()
        var fail = false
        val catalog = failingCatalog { fail }
        // The movie and series are fetched while fail is still false, so the fetch succeeds.
        val (movie, show) = runBlocking(Dispatchers.IO) { catalog.getMovies("10").first() to catalog.getSeries("21").first() }
        val movies = compose.runOnUiThread { MoviesViewModel(catalog) }
        val series = compose.runOnUiThread { SeriesViewModel(catalog) }
        val movieDetails = compose.runOnUiThread { MovieDetailsViewModel(catalog, movie.id) }
        val seriesDetails = compose.runOnUiThread { SeriesDetailsViewModel(catalog, show.id) }
        // states is re-evaluated on each call, so it reads the current state of all four screens:
        // grid and details, for movies and for series.
        val states = { listOf(movies.uiState.value.moviesState, series.uiState.value.seriesState, movieDetails.uiState.value.detailsState, seriesDetails.uiState.value.detailsState) }
        until("loaded") { states().all { it is UiState.Success } }
        fail = true
        compose.runOnUiThread { movies.toggleFavorite(movie); series.toggleFavorite(show); movieDetails.toggleFavorite(movie); seriesDetails.toggleFavorite(show) }
        // Each screen must turn its state into an Error carrying the catalog's message Sem espaço,
        // compared by equality.
        until("errors") { states().all { it == UiState.Error("Sem espaço") } }
    }

    @Test
    fun progressSavedWhilePlayingShowsOnCardUnlessMarkersAreOffAndInContinueWatching() {
        markers(true)
        movies()
        // Feeds the player's progress callback 630_000 of 6_300_000 ms, a tenth, so the card
        // should show a bar at 0.1 in the 0..1 range.
        player.onWatchProgress!!.onProgress(PlaybackRequest("1002", ContentType.MOVIE, "Cidade em Chamas", "mkv", null), 630_000, 6_300_000)
        val bar = hasProgressBarRangeInfo(ProgressBarRangeInfo(0.1f, 0f..1f))
        until("bar") { compose.onAllNodes(bar).fetchSemanticsNodes().isNotEmpty() }
        // Turning markers off must remove the bar without another progress update.
        markers(false)
        until("no bar") { compose.onAllNodes(bar).fetchSemanticsNodes().isEmpty() }
        click("Continuar assistindo")
        waitFor("Cidade em Chamas")
        // Continuar assistindo must list the movie that got progress and not Corrida Final.
        assertFalse(shows("Corrida Final"))
    }


    @Test
    fun assistirPlaysStraightAwayWithAutoResumeOrAShortPosition() {
        movies()
        saveProgress("1001", "Corrida Final", 8_000)
        saveProgress("1002", "Cidade em Chamas", 65_000)
        details("Corrida Final")
        // With 8_000 ms saved, ASSISTIR must open the player straight away; waiting for Proporção
        // marks that the player opened.
        click("ASSISTIR")
        waitFor("Proporção")
        assertEquals("1001", player.currentPlaybackRequest()!!.contentId)
        // Two backs leave the player and then the details screen.
        back()
        back()
        // With autoResume on, 65_000 ms must be resumed with no dialog.
        settings(autoResume = true)
        details("Cidade em Chamas")
        click("ASSISTIR")
        waitFor("Proporção")
        assertFalse(shows("Continuar de"))
        assertEquals(65_000L, player.currentPlaybackRequest()!!.resumePositionMs)
    }

    @Test
    fun resumeDialogStartsOverOrResumesAtTheSavedPosition() {
        movies()
        // With autoResume off, a saved 65_000 ms position must raise the resume dialog.
        settings(autoResume = false)
        saveProgress("1001", "Corrida Final", 65_000)
        details("Corrida Final")
        click("ASSISTIR")
        waitFor("Deseja continuar de onde parou?")
        // Do início must start playback at 0.
        tap("Do início")
        waitFor("Proporção")
        assertEquals(0L, player.currentPlaybackRequest()!!.resumePositionMs)
        back()
        waitFor("ASSISTIR")
        back()
        saveProgress("1002", "Cidade em Chamas", 65_000)
        details("Cidade em Chamas")
        click("ASSISTIR")
        waitFor("Deseja continuar de onde parou?")
        // 65_000 ms is offered as 01:05, one minute and five seconds.
        tap("Continuar de 01:05")
        waitFor("Proporção")
        assertEquals(65_000L, player.currentPlaybackRequest()!!.resumePositionMs)
    }

    @Test
    fun adultCategoryHidesArtworkAndPlaysOnlyAfterThePin() {
        movies()
        click("XXX +18")
        waitFor("Filme Adulto")
        // Adult cards show a Conteúdo protegido placeholder; the next check confirms that the
        // ordinary Corrida Final card does not.
        assertTrue(compose.onAllNodes(hasContentDescription("Conteúdo protegido")).fetchSemanticsNodes().isNotEmpty())
        assertFalse(compose.onAllNodes(hasContentDescription("Conteúdo protegido") and hasAnyAncestor(hasText("Corrida Final"))).fetchSemanticsNodes().isNotEmpty())
        pinGuards(PlaybackRequest("1901", ContentType.MOVIE, "Filme Adulto", "mp4", null))
    }
}

/** The player asks for the PIN (the shell's dialog) and plays only once the panel accepted it. */
fun MediaTest.pinGuards(request: PlaybackRequest) {
    // Reads the stored login, and !! fails the test if none is stored; with the guard on, play
    // must raise the parental prompt and keep the request from becoming current.
    val creds = container.authRepository.let { runBlocking(Dispatchers.IO) { it.getStoredCredentials()!! } }
    compose.runOnUiThread { player.play(request, creds) }
    assertTrue(player.parentalPrompt.value)
    assertNull(player.currentPlaybackRequest())
    // The stub panel accepts 0000; only after unlocking there and calling allowParentalRequest
    // must this request start playing.
    container.panelClient.let { runBlocking(Dispatchers.IO) { it.unlockParental("0000") } }
    compose.runOnUiThread { player.allowParentalRequest() }
    until("plays") { player.currentPlaybackRequest()?.contentId == request.contentId }
}
