package com.belbenix.multiplayer

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Profiles and logout (issue 9), through MainActivity against the stub. */
class AccountTest : AppTest() {
    private fun profiles() = container.authRepository.listProfiles()
    private fun session() = container.authRepository.let { runBlocking(Dispatchers.IO) { it.hasActiveSession() } }

    private fun account() {
        press("Conta")
        waitFor("Quem está assistindo?")
        settle(1000) // Home's header, also naming the server, fades out
    }

    @Test
    fun newProfileKeepsTheOthersAndSwitchingGoesHome() {
        waitFor("Entrar")
        press("Teste gratuito")
        press("Testar")
        waitFor("TV AO VIVO")
        account()
        compose.onNodeWithContentDescription("Novo Perfil").performClick()
        waitFor("Adicionar uma conta")
        assertFalse(session())
        val trial = profiles().single()
        home()
        account()
        assertEquals(2, profiles().size)
        click(trial.displayName)
        waitFor("TV AO VIVO")
        assertEquals(trial.id, profiles().single { it.isActive }.id)
    }

    @Test
    fun renameRefusesAnEmptyName() {
        home()
        account()
        compose.onNodeWithContentDescription("Editar").performClick()
        settle()
        settle(300)
        enter(profiles().single().displayName, "")
        press("Salvar")
        waitFor("Informe o nome do perfil.")
        enter("Nome do perfil", "Sala")
        press("Salvar")
        waitFor("Sala")
        assertEquals("Sala", profiles().single().displayName)
    }

    @Test
    fun deletingTheActiveProfileAsksThenGoesToLogin() {
        home()
        account()
        compose.onNodeWithContentDescription("Excluir").performClick()
        settle()
        press("Cancelar")
        assertEquals(1, profiles().size)
        compose.onNodeWithContentDescription("Excluir").performClick()
        settle()
        press("Excluir")
        waitFor("Entrar")
        assertTrue(profiles().isEmpty())
        assertFalse(session())
    }

    @Test
    fun logoutFromHomeExitDialogGoesToLogin() {
        home()
        press("Sair")
        press("Sair da conta")
        waitFor("Entrar")
        assertFalse(session())
        assertTrue(profiles().isEmpty())
    }
}
