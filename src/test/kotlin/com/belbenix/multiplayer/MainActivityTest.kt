package com.belbenix.multiplayer

import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * The start: run alone (`mvn -B test -Dtest=MainActivityTest`) it is the start command, and saves
 * what the screen shows under target/screenshots/.
 */
class MainActivityTest : AppTest() {
    @Test
    fun startsAtLoginSignsInThroughLoadingToHomeAndRestartsAtLoading() {
        waitFor("Entrar")
        screenshot("start")
        home()
        screenshot("home")
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { // a new start with the stored session
            until("Loading") { shows("Conectando ao servidor") || shows("Preparando categorias") || shows("Conteúdo pronto") }
            assertFalse(shows("Entrar"))
            waitFor("TV AO VIVO")
        }
    }
}
