/*
 * Covers the login form's validation, its toggles and panel buttons, and the Loading view model's
 * server check, which is run straight on the container's repositories with credentials set
 * directly in storage.
 */
package com.belbenix.multiplayer

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.loading.LoadingViewModel
import org.junit.Assert.assertEquals

/** Login and Loading (issue 5), through MainActivity against the stub. */
class LoginTest : AppTest() {
    @Test
    fun emptyFieldShowsItsErrorAndWrongPasswordIsRefused() {
        waitFor("Entrar")
        // Pressing with empty fields reports the user field first.
        press("Entrar")
        waitFor("Informe o usuário.")
        login(password = "errada")
        waitFor("Usuário ou senha incorretos.")
        val auth = container.authRepository
        // A refused login leaves no active session behind.
        assertFalse(runBlocking(Dispatchers.IO) { auth.hasActiveSession() })
    }

    @Test
    fun passwordEyeRememberMeAndPanelButtons() {
        waitFor("Entrar")
        compose.onNodeWithContentDescription("Mostrar senha").performClick()
        settle()
        compose.onNodeWithContentDescription("Ocultar senha").assertExists()
        // The remember-me switch is the only toggleable node, and it starts on.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        settle()
        compose.onNode(isToggleable()).assertIsOff()
        // Each button opens a section that is closed by its own button, "Voltar" for the trial
        // list and "Fechar" otherwise.
        for ((button, section) in listOf("Teste gratuito" to "Testes disponíveis", "Trocar aparelho" to "Perfil e conta", "Suporte" to "Escaneie para falar com o suporte")) {
            press(button)
            waitFor(section)
            press(if (button == "Teste gratuito") "Voltar" else "Fechar")
            waitGone(section)
        }
    }

    @Test
    fun loadingShowsTheServersRefusalAndItsRetryLoads() {
        waitFor("Entrar")
        val loading = LoadingViewModel(container.catalogRepository, container.panelRepository)
        fun load(): UiState<Unit> {
            loading.preloadCatalog()
            // preloadCatalog starts the check, and until keeps advancing until the state leaves
            // Loading.
            until("loading ends") { loading.uiState.value.loadState !is UiState.Loading }
            return loading.uiState.value.loadState
        }
        // A wrong password in the session makes Loading report the login error; the correct one
        // lets the same view model succeed on retry.
        container.credentialStorage.setSessionCredentials("demo", "errada")
        assertEquals("Usuário ou senha incorretos.", (load() as UiState.Error).message)
        container.credentialStorage.setSessionCredentials("demo", "demo123")
        assertTrue(load() is UiState.Success)
    }
}
