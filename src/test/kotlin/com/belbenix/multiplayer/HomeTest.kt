package com.belbenix.multiplayer

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home (issue 5): cards, header quick actions, footer, exit and global message dialogs. */
class HomeTest : AppTest() {
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        settle(300)
    }


    @Test
    fun headerQuickActionsOpenTheirSections() {
        home()
        for ((action, section) in listOf("Teste gratuito" to "Testes disponíveis", "Mensagens" to "Seus avisos",
            "Aparelho" to "Código do aparelho", "Configurações" to "Configurações do Bob Player")) {
            compose.onNodeWithContentDescription(action).performClick()
            waitFor(section)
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
        assertEquals("Bem-vindo ao servidor de testes.", container.panelRepository.getDismissedGlobalMessage())
    }
}
