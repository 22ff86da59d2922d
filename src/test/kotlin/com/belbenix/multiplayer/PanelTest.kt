/*
 * Exercises the panel shell's device, pairing, trial, message, expiry, parental, report, freeze
 * and maintenance flows through MainActivity against the stub server. Some tests change the
 * server's state with raw HTTP POSTs to the stub's client.php and admin.php, then make the app
 * refresh and check the screen it moves to. Others read the panel client's state through the items
 * and text helpers to check what the server recorded. expired() logs in to an expired account and
 * recreates the activity, so the app restarts on that profile before the test looks at the
 * expired-access screen.
 */
package com.belbenix.multiplayer

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.text
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.belbenix.multiplayer.core.security.AdultContentGuard
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.robolectric.shadows.ShadowToast

/** The panel shell's sections and access gates, driven through MainActivity against the stub. */
class PanelTest : MediaTest() {
    /**
     * For icons with no text, clicks the first node with this content description, then settles.
     */
    private fun icon(description: String) {
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        settle()
    }

    /** Posts [body] to the stub's [api] (client.php as another device, admin.php as the panel's operator). */
    private fun post(api: String, body: String) = (URL("${StubServer.base}/api/$api").openConnection() as HttpURLConnection).run {
        // The body is written raw with no content type set; reading responseCode sends the request
        // and returns only the status.
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        responseCode
    }

    /** The expired account's login is refused; the app restarts on its panel profile behind the expired-access screen. */
    private fun expired() {
        login("vencido", "vencido123")
        waitFor("Sua conta expirou")
        // recreate() rebuilds the activity so startup runs again with the saved expired profile.
        compose.activityRule.scenario.recreate()
        waitFor("Renove seu acesso IPTV")
    }

    /**
     * With no clip, the safe-call chain yields null and toString turns it into the text null,
     * which then fails the equality checks.
     */
    private fun clipboard() = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    @Test
    fun deviceSectionCopiesTheCodeListsProfilesAndChecksTheLicence() {
        home()
        icon("Aparelho")
        waitFor("Perfil e conta")
        val code = container.panelClient.deviceId
        // The code is shown in groups of four separated by spaces, so a 12-character code becomes
        // three groups; clicking that text must copy the code without spaces.
        click(code.chunked(4).joinToString(" "))
        assertEquals(code, clipboard())
        waitFor("Código copiado.")
        assertTrue(shows("Servidor Principal · demo") && shows("Em uso") && shows("Testar grátis"))
        click("Verificar licença")
        // Checking the licence must refresh from the panel and confirm with Painel atualizado.
        waitFor("Painel atualizado.")
    }

    @Test
    fun pairingRefusesAMalformedCodeAndAGoodOneSignsTheDeviceIn() {
        // With no home() call, the test starts on the device gate, where Trocar aparelho leads to
        // pairing.
        waitFor("Trocar aparelho")
        click("Trocar aparelho")
        // The field is found first by its placeholder, and then by the text just typed into it.
        enter("XXXXXX XXXXXX", "DEMO 1234ABC")
        click("Verificar acesso")
        // DEMO1234ABC is 11 characters without the space, so it is refused; DEMO1234ABCD has 12
        // and pairs.
        waitFor("Use o código de acesso com 12 caracteres.")
        enter("DEMO 1234ABC", "DEMO1234ABCD")
        click("Verificar acesso")
        waitFor("Aparelho vinculado.")
        click("Usar")
        waitFor("TV AO VIVO")
    }

    @Test
    fun freeTrialStartsOnTheServerAndTheSessionContinues() {
        waitFor("Teste gratuito")
        click("Teste gratuito")
        waitFor("Teste grátis 4 horas")
        click("Testar")
        waitFor("TV AO VIVO")
        // The first profile in the panel state must be the trial, whose is_trial flag is "1".
        assertEquals("1", container.panelClient.state.value!!.items("profiles")[0].text("is_trial"))
    }

    @Test
    fun messagesAreAcknowledgedAsDeliveredAndMarkedRead() {
        home()
        compose.activityRule.scenario.recreate()
        waitFor("TV AO VIVO")
        waitFor("1")
        // first re-reads the panel state on every call, so the loop below sees updates.
        val first = { container.panelClient.state.value!!.items("messages").first { it.text("id") == "1" } }
        val deadline = System.currentTimeMillis() + 10_000
        // The status can change after the screen appears, so the loop settles for up to 10 s until
        // message 1 reads delivered, then asserts it.
        while (first().text("status") != "delivered" && System.currentTimeMillis() < deadline) settle()
        assertEquals("delivered", first().text("status"))
        icon("Mensagens")
        waitFor("Seus avisos")
        click("Marcar como lida")
        // Marking the only message read must leave none pending.
        waitFor("Nenhuma mensagem pendente.")
    }

    @Test
    fun expiredAccountShowsTheExpiredScreenWithItsWaysOn() {
        expired()
        click("Usuário: vencido")
        // Clicking the username must copy it to the clipboard.
        assertEquals("vencido", clipboard())
        click("Verificar novamente")
        waitFor("Acesso vencido")
    }

    @Test
    fun aTokenThePanelNoLongerKnowsShowsTheAccessCheck() {
        home()
        // The panel pairs this device elsewhere, which replaces the app's token.
        assertEquals(200, post("client.php", """{"action":"pair","device_id":"${container.panelClient.deviceId}","access_code":"DEMO1234ABCD"}"""))
        // Atualizar must then meet the panel's refusal of the old token: the app flags that a new
        // access is needed and shows the access check.
        click("Atualizar")
        waitFor("Verificação de acesso")
        assertTrue(shows("Acesso indisponível. Fale com o suporte.") && shows("Falar com o suporte"))
        assertTrue(container.panelClient.requiresNewAccess)
    }

    @Test
    fun parentalPinRefusesAWrongOneUnlocksChangesAndLocksAgain() {
        home()
        card("FILMES")
        waitFor("Corrida Final")
        click("XXX +18")
        waitFor("Filme Adulto")
        click("Filme Adulto")
        waitFor("ASSISTIR")
        press("ASSISTIR")
        waitFor("Digite seu PIN")
        // A wrong PIN, 1111, must be refused before the right one, 0000, starts playback of 1901.
        enter("PIN", "1111")
        press("Desbloquear")
        waitFor("PIN incorreto")
        enter("PIN", "0000")
        press("Desbloquear")
        until("plays") { player.currentPlaybackRequest()?.contentId == "1901" }
        // The adult request is kept so the test can later check that the guard wants a PIN for it
        // again.
        val adult = player.currentPlaybackRequest()!!
        // Backs out at most five times, settling a second after each, until OK PARA VER shows; the
        // fixed count bounds the loop.
        repeat(5) { if (!shows("OK PARA VER")) { back(); settle(1_000) } }
        icon("Configurações")
        waitFor("Configurações do Bob Player")
        row("Controle parental")
        waitFor("PIN inicial: 0000")
        enter("PIN atual", "0000")
        enter("Novo PIN", "1234")
        enter("Confirmar novo PIN", "1234")
        press("Salvar novo PIN")
        waitFor("PIN alterado.")
        // After the change the old 0000 must be refused by the panel, so the unlock call throws
        // and runCatching records a failure.
        assertTrue(runCatching { runBlocking(Dispatchers.IO) { container.panelClient.unlockParental("0000") } }.isFailure)
        press("Exigir PIN novamente")
        waitFor("Proteção reativada.")
        // Once the PIN is required again, requiresPin must hold for the same request that played
        // earlier.
        assertTrue(AdultContentGuard.requiresPin(adult))
    }

    @Test
    fun reportFormSendsTheReportAndShowsTheAnswer() {
        home()
        card("SÉRIES")
        waitFor("Herança")
        click("Herança")
        waitFor("Relatar problema")
        click("Relatar problema")
        waitFor("Conte o que aconteceu.")
        press("Travando")
        enter("Temporada", "2")
        enter("Episódio", "1")
        // The report sends the Travando reason for season 2, episode 1.
        press("Enviar")
        waitGone("Conte o que aconteceu.")
        // When the form closes, the confirmation arrives as a toast, read through Robolectric's
        // ShadowToast.
        assertEquals("Relato enviado. O atendimento responderá pelo sino do aplicativo.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFrozenPanelHoldsTheAppBehindTheGateWithRetryAndExit() {
        waitFor("Trocar aparelho")
        click("Trocar aparelho")
        // CONGELADO123 is 12 characters, so it passes the length check and reaches the panel,
        // which answers that access is frozen.
        enter("XXXXXX XXXXXX", "CONGELADO123")
        click("Verificar acesso")
        waitFor("Acesso congelado")
        assertTrue(shows("Acesso congelado pelo revendedor. Fale com o suporte.") && shows("Escaneie para falar com o suporte"))
        // Retrying must keep the gate while the panel stays frozen.
        press("Tentar novamente")
        waitFor("Acesso congelado")
        press("Revisar dados cadastrais")
        waitFor("Fechar aplicativo?")
        press("Sair")
        // Revisar dados cadastrais must lead to an exit confirmation, and Sair must finish the
        // activity.
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun expiredAccessStartsATrialAndTheSessionContinues() {
        expired()
        waitFor("Outras opções para continuar")
        // The stub offers one trial server to the expired account.
        assertTrue(shows("1 servidor(es) disponível(is) para testar."))
        press("Testar")
        waitFor("TV AO VIVO")
        assertEquals("1", container.panelClient.state.value!!.items("profiles")[0].text("is_trial"))
    }

    @Test
    fun expiredAccessNoLongerOffersATrialTheDeviceUsed() {
        expired()
        waitFor("1 servidor(es) disponível(is) para testar.")
        val client = container.panelClient
        // Starts the first available trial through the client and refreshes, so the server no
        // longer offers it and the screen offers only Usar.
        runBlocking(Dispatchers.IO) { client.trial(client.state.value!!.items("available_trials")[0].text("id")); client.refresh() }
        waitGone("servidor(es) disponível(is) para testar.")
        assertTrue(!shows("Testar") && shows("Usar"))
    }

    @Test
    fun expiredAccessRenewsWithThePanelsPayment() {
        expired()
        press("Renovar")
        waitFor("Renovar acesso")
        assertTrue(shows("Servidor Principal") && shows("Renove pelo Pix: pagamentos@exemplo.org"))
        press("Voltar")
        waitGone("Renovar acesso")
    }

    @Test
    fun maintenanceAndPriorityMessagesHoldTheScreenUntilDone() {
        home()
        val device = container.panelClient.deviceId
        // Sets a maintenance notice with an ETA for this device; Atualizar makes the app pick it
        // up.
        assertEquals(200, post("admin.php",
            """{"action":"maintenance","device_id":"$device","title":"Sistema em manutenção","message":"Voltamos em breve.","eta":"23h"}"""))
        click("Atualizar")
        waitFor("Previsão: 23h")
        assertTrue(shows("Voltamos em breve."))
        // Retrying must keep the maintenance screen while maintenance is still set.
        press("Tentar novamente")
        waitFor("Previsão: 23h")
        // An empty message clears maintenance, after which retrying must let the app through.
        assertEquals(200, post("admin.php", """{"action":"maintenance","device_id":"$device","message":""}"""))
        press("Tentar novamente")
        waitGone("Previsão: 23h")
        // A priority message must hold the screen until it is opened; opening it must remove it
        // from the messages in the panel state.
        assertEquals(200, post("admin.php", """{"action":"message","device_id":"$device","body":"Troca de servidor hoje.","delivery_type":"priority"}"""))
        click("Atualizar")
        waitFor("Mensagem importante")
        assertTrue(shows("Troca de servidor hoje."))
        press("Abrir mensagem")
        waitGone("Mensagem importante")
        assertTrue(container.panelClient.state.value!!.items("messages").none { it.text("body") == "Troca de servidor hoje." })
    }
}
