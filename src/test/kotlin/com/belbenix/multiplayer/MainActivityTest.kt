package com.belbenix.multiplayer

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
        compose.activityRule.scenario.recreate()
        waitFor("TV AO VIVO")
    }
}
