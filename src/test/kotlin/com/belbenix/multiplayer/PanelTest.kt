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

/** The panel shell's sections and access gates, driven through MainActivity against the stub. */
class PanelTest : MediaTest() {
    private fun icon(description: String) {
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        settle()
    }

    private fun clipboard() = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    @Test
    fun deviceSectionCopiesTheCodeListsProfilesAndChecksTheLicence() {
        home()
        icon("Aparelho")
        waitFor("Perfil e conta")
        val code = container.panelClient.deviceId
        click(code.chunked(4).joinToString(" "))
        assertEquals(code, clipboard())
        waitFor("Código copiado.")
        assertTrue(shows("Servidor Principal · demo") && shows("Em uso") && shows("Testar grátis"))
        click("Verificar licença")
        waitFor("Painel atualizado.")
    }

    @Test
    fun pairingRefusesAMalformedCodeAndAGoodOneSignsTheDeviceIn() {
        waitFor("Trocar aparelho")
        click("Trocar aparelho")
        enter("XXXXXX XXXXXX", "DEMO 1234ABC")
        click("Verificar acesso")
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
        assertEquals("1", container.panelClient.state.value!!.items("profiles")[0].text("is_trial"))
    }

    @Test
    fun messagesAreAcknowledgedAsDeliveredAndMarkedRead() {
        home()
        compose.activityRule.scenario.recreate()
        waitFor("TV AO VIVO")
        waitFor("1")
        val first = { container.panelClient.state.value!!.items("messages").first { it.text("id") == "1" } }
        val deadline = System.currentTimeMillis() + 10_000
        while (first().text("status") != "delivered" && System.currentTimeMillis() < deadline) settle()
        assertEquals("delivered", first().text("status"))
        icon("Mensagens")
        waitFor("Seus avisos")
        click("Marcar como lida")
        waitFor("Nenhuma mensagem pendente.")
    }

    @Test
    fun expiredAccountShowsTheExpiredScreenWithItsWaysOn() {
        login("vencido", "vencido123")
        waitFor("Sua conta expirou")
        compose.activityRule.scenario.recreate()
        waitFor("Renove seu acesso IPTV")
        click("Usuário: vencido")
        assertEquals("vencido", clipboard())
        click("Verificar novamente")
        waitFor("Acesso vencido")
    }

    @Test
    fun aTokenThePanelNoLongerKnowsShowsTheAccessCheck() {
        home()
        // The panel pairs this device elsewhere, which replaces the app's token.
        (URL("${StubServer.base}/api/client.php").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""{"action":"pair","device_id":"${container.panelClient.deviceId}","access_code":"DEMO1234ABCD"}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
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
        enter("PIN", "1111")
        press("Desbloquear")
        waitFor("PIN incorreto")
        enter("PIN", "0000")
        press("Desbloquear")
        until("plays") { player.currentPlaybackRequest()?.contentId == "1901" }
        val adult = player.currentPlaybackRequest()!!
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
        assertTrue(runCatching { runBlocking(Dispatchers.IO) { container.panelClient.unlockParental("0000") } }.isFailure)
        press("Exigir PIN novamente")
        waitFor("Proteção reativada.")
        assertTrue(AdultContentGuard.requiresPin(adult))
    }
}
