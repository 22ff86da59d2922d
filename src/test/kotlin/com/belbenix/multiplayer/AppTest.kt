package com.belbenix.multiplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.player.PlayerManager
import androidx.room.Room
import com.belbenix.multiplayer.data.local.room.FavoriteDao
import com.belbenix.multiplayer.data.local.room.MultiPlayerDatabase
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.ui.live.LiveViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Drives the app as it starts: MainActivity under Robolectric against the stub server, on a TV-sized
 * landscape screen. Screens keep animations running, so the test clock is advanced by hand
 * (autoAdvance is off) while the app's calls to the stub finish in real time.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.start()
    }

    val container: AppContainer get() = (compose.activity.application as MultiPlayerApplication).container
    val player get() = container.playerManager

    /** The player's state, which tests set as playback would: ExoPlayer does not decode under Robolectric. */
    @Suppress("UNCHECKED_CAST")
    val playerState get() = PlayerManager::class.java.getDeclaredField("_playbackState").apply { isAccessible = true }.get(player) as MutableStateFlow<PlayerManager.PlayerUiState>

    /** Plays live channel [id] through the Live view model, as its screen would, and waits until it plays. */
    fun playLive(id: String): LiveViewModel {
        val vm = compose.runOnUiThread { LiveViewModel(container.catalogRepository, container.authRepository, player) }
        compose.runOnUiThread { vm.openChannel(id) }
        until("plays $id") { player.playbackState.value.contentId == id }
        return vm
    }

    /** A catalog on its own empty database whose category requests and favourite lookups fail while [fail] holds. */
    fun failingCatalog(fail: () -> Boolean): CatalogRepository {
        val c = container
        val feed = object : XtreamApiService by c.apiService {
            override suspend fun getLiveCategories(username: String, password: String) =
                if (fail()) error("Sem conexão") else c.apiService.getLiveCategories(username, password)
            override suspend fun getVodCategories(username: String, password: String) =
                if (fail()) error("Sem conexão") else c.apiService.getVodCategories(username, password)
            override suspend fun getSeriesCategories(username: String, password: String) =
                if (fail()) error("Sem conexão") else c.apiService.getSeriesCategories(username, password)
        }
        val db = Room.inMemoryDatabaseBuilder(compose.activity, MultiPlayerDatabase::class.java).build()
        val favourites = object : FavoriteDao by db.favoriteDao() {
            override suspend fun isFavorite(contentId: String) = if (fail()) error("Sem espaço") else db.favoriteDao().isFavorite(contentId)
        }
        return CatalogRepository(compose.activity, feed, db.catalogCacheDao(), favourites, db.watchHistoryDao(),
            c.sessionDataStore, c.credentialStorage, c.json).also { runBlocking(Dispatchers.IO) { it.clearCatalogCache() } }
    }

    /** Advances the app's clock until [text] shows (substring), or fails after 30 s. */
    fun waitFor(text: String) {
        compose.mainClock.autoAdvance = false
        until("\"$text\" shows") { shows(text) }
    }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun settle(ms: Long = 100) = compose.mainClock.advanceTimeBy(ms)

    fun click(text: String, index: Int = 0) {
        compose.onAllNodes(hasText(text, substring = true))[index].performClick()
        settle()
    }

    fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text, substring = true)

    /** A field turns editable once pressed, as on a device. */
    fun type(label: String, text: String) {
        compose.onNodeWithText(label).performClick()
        settle()
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        settle()
    }

    /** Replaces the text of the field showing [shown] (label, placeholder or value, substring) with [text]. */
    fun fill(shown: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(shown, substring = true)).performClick()
        settle()
        compose.onNode(hasSetTextAction() and hasText(shown, substring = true)).performTextReplacement(text)
        settle()
    }

    /** Presses the last field showing exactly [shown] (label, placeholder or value; a dialog's over the screen's) and replaces its text. */
    fun enter(shown: String, text: String) {
        compose.onAllNodes(hasText(shown)).run { get(fetchSemanticsNodes().size - 1) }.performClick()
        settle()
        compose.onAllNodes(hasSetTextAction() and hasText(shown)).run { get(fetchSemanticsNodes().size - 1) }.performTextReplacement(text)
        settle()
    }

    /** Clicks the last clickable node whose text is exactly [text] (a dialog's button over the screen's, wherever its scroll stands). */
    fun press(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).run { get(fetchSemanticsNodes().size - 1) }.performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Scrolls the clickable node whose text is exactly [text] into view and clicks it (a row further down a list). */
    fun row(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
        settle()
    }

    /** Advances the app's clock, letting the main thread's queued work run, until [ok] holds, or fails after 30 s. */
    fun until(what: String, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!ok()) { check(System.currentTimeMillis() < deadline) { "never: $what" }; settle(); compose.waitForIdle(); Thread.sleep(20) }
    }

    /** A Home card opens on the second click (the first one selects it). */
    fun select(title: String) { compose.onAllNodes(hasText(title))[0].performClick(); settle() }
    fun card(title: String) = repeat(2) { select(title) }

    /** Clicks through the semantics action, for nodes a touch cannot reach (dialogs, long lists). */
    fun tap(text: String, index: Int = 0) { compose.onAllNodes(hasText(text, substring = true))[index].performSemanticsAction(SemanticsActions.OnClick); settle() }

    /** Advances the app's clock until [text] no longer shows, or fails after 30 s. */
    fun waitGone(text: String) = until("\"$text\" goes") { !shows(text) }

    fun login(user: String = "demo", password: String = "demo123") {
        waitFor("Entrar")
        type("Empresa", user)
        type("Senha", password)
        click("Entrar")
    }

    /** Signs in with the stub's active account and waits for Home. */
    fun home() {
        login()
        waitFor("TV AO VIVO")
    }

    /** Saves what the window shows under target/screenshots/. */
    fun screenshot(name: String) {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screenshots/$name.png").apply { parentFile.mkdirs() }.outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
