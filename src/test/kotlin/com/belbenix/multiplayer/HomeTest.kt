/*
 * Checks Home's cards, header quick actions, footer and message dialog by driving MainActivity
 * after home(). Dialogs are closed with their own buttons and full screens are left by stepping
 * back, with the footer's "Atualizar" used as the sign that Home is showing again.
 */
package com.belbenix.multiplayer

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home (issue 5): cards, header quick actions, footer, exit and global message dialogs. */
class HomeTest : MediaTest() {
    @Test
    fun cardsOpenTheirScreensAndTheFooterRefreshesOpensTheAccountAndExits() {
        home()
        // Each pair is a card title and a text that only its screen shows.
        for ((card, shown) in listOf("TV AO VIVO" to "Buscar canal", "FILMES" to "Corrida Final", "SÉRIES" to "Herança",
            "FUTEBOL" to "PRÓXIMOS", "FAVORITOS" to "FAVORITOS", "MINHAS GRAVAÇÕES" to "Gravar agora ou agendar",
            "CONFIGURAÇÕES" to "Configurações do Bob Player")) {
            card(card)
            // Waiting for Home's footer to go first makes sure the check below sees the new
            // screen, not Home.
            waitGone("Atualizar")
            waitFor(shown)
            // Some screens need more than one step back, so up to three are taken, each given 1 s
            // of transition, stopping once the footer shows.
            home@ for (i in 1..3) { back(); settle(1_000); if (shows("Atualizar")) break@home }
            waitFor("Atualizar")
        }
        card("SUPORTE")
        waitFor("Escaneie para falar com o suporte")
        press("Fechar")
        click("Atualizar")
        click("Conta")
        waitFor("Quem está assistindo?")
        back()
        waitFor("Atualizar")
        // A channel plays before exiting, so the last assertion shows that exiting also releases
        // playback.
        playLive("101")
        press("Sair")
        waitFor("Fechar aplicativo?")
        press("Sair")
        assertTrue(compose.activity.isFinishing)
        assertEquals(null, player.currentPlaybackRequest())
    }


    @Test
    fun headerQuickActionsOpenTheirSections() {
        home()
        for ((action, section) in listOf("Teste gratuito" to "Testes disponíveis", "Mensagens" to "Seus avisos",
            "Aparelho" to "Código do aparelho", "Configurações" to "Configurações do Bob Player")) {
            compose.onNodeWithContentDescription(action).performClick()
            waitFor(section)
            // demo's own server is the trial in use, so it offers no "Testar".
            if (action == "Teste gratuito") { waitFor("Teste grátis 4 horas"); assertTrue(shows("Em uso") && !shows("Testar")) }
            // Settings is left by stepping back; the trial dialog closes with "Voltar" and the
            // others with "Fechar".
            if (action == "Configurações") back() else press(if (action == "Teste gratuito") "Voltar" else "Fechar")
            waitGone(section)
        }
    }


    @Test
    fun globalMessageIsShownUntilDismissed() {
        home()
        waitFor("Mensagem para você")
        assertTrue(shows("Bem-vindo ao servidor de testes."))
        press("OK")
        waitGone("Mensagem para você")
        // Dismissing stores the message's text in the panel repository.
        assertEquals("Bem-vindo ao servidor de testes.", container.panelRepository.getDismissedGlobalMessage())
    }
}
