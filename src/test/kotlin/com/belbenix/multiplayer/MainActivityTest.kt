package com.belbenix.multiplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app as it starts: MainActivity under Robolectric against the stub server. Run alone
 * (`mvn -B test -Dtest=MainActivityTest`) it is the start command; it saves what the screen shows
 * under target/screenshots/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.start()
    }

    /**
     * Home keeps animations running, so the test clock is driven by hand (autoAdvance is off)
     * while the app's network calls to the stub finish in real time.
     */
    private fun waitFor(text: String) {
        compose.mainClock.autoAdvance = false
        val deadline = System.currentTimeMillis() + 30_000
        while (compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed" }
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    private fun screenshot(name: String) {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screenshots/$name.png").apply { parentFile.mkdirs() }.outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A field turns editable once pressed, as on a device. */
    private fun type(label: String, text: String) {
        compose.onNodeWithText(label).performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    private fun login(user: String, password: String) {
        type("Usuário", user)
        type("Senha", password)
        compose.onNodeWithText("Entrar").performClick()
        compose.mainClock.advanceTimeBy(100)
    }

    @Test
    fun startsAtLoginSignsInThroughLoadingToHomeAndRestartsAtLoading() {
        waitFor("Entrar")
        screenshot("start")
        login("demo", "demo123")
        runCatching { waitFor("TV AO VIVO") }.onFailure { screenshot("fail"); throw it }
        screenshot("home")
        compose.activityRule.scenario.recreate()
        waitFor("TV AO VIVO")
    }
}
