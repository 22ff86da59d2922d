/*
 * Drives recording of live channels from end to end: starting and stopping a capture, scheduling
 * with exact alarms, re-arming after a reboot, retry, cancel and delete, playback of finished
 * files, and hiding protected recordings behind the parental PIN. Robolectric neither runs started
 * services nor fires alarms. The tests therefore pull the next started service intent and run
 * RecordingService themselves, and they hand alarm and boot broadcasts to RecordingReceiver. A new
 * RecordingStore is built on every access and still sees the jobs, files and sizes written through
 * earlier instances. Jobs seeded straight into the store before the UI opens set up the retry,
 * delete and playback cases.
 */
package com.belbenix.multiplayer

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performSemanticsAction
import com.belbenix.multiplayer.core.recording.RecordingJob
import com.belbenix.multiplayer.core.recording.RecordingReceiver
import com.belbenix.multiplayer.core.recording.RecordingService
import com.belbenix.multiplayer.core.recording.RecordingStore
import com.belbenix.multiplayer.data.repository.WatchAppointment
import com.belbenix.multiplayer.domain.model.LiveChannel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/** Recording the live channel, scheduling, and the recordings list, through MainActivity against the stub. */
class RecordingsTest : AppTest() {
    /**
     * Each getter reads the current activity, so it follows whatever activity the rule holds when
     * it is called.
     */
    private val context: Context get() = compose.activity.application
    /**
     * A new RecordingStore on each access; the tests rely on each instance seeing what another one
     * wrote.
     */
    private val store get() = RecordingStore(context)
    private val app get() = shadowOf(compose.activity.application)
    /**
     * Shadow of the AlarmManager, used to list and inspect the alarms the app scheduled.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * The stub's live stream for channel 101, used as the source of seeded jobs.
     */
    private val stream = "${StubServer.base}/live/demo/demo123/101.ts"

    /** Edits a field as on a TV remote: focus, OK to start editing, then the text (for fields a touch cannot reach). */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    private fun edit(label: String, text: String) {
        // field re-queries on each use and matches the editable node whose text contains the
        // label.
        val field = { compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasText(label, substring = true)) }
        field().performSemanticsAction(SemanticsActions.RequestFocus)
        settle()
        field().performKeyInput { pressKey(Key.Enter) }
        settle()
        // Replaces the whole text; an empty string clears the field.
        field().performTextReplacement(text)
        settle()
    }

    /** Opens "Minhas gravações" from Home. */
    private fun recordings() { home(); card("MINHAS GRAVAÇÕES"); waitFor("Gravar agora ou agendar") }

    /**
     * Opens the panel's "Gravações" from Settings; [channel] is played once Settings has settled, since
     * every route but Live and the fullscreen player stops playback on entering.
     */
    private fun panel(channel: String? = null) {
        home()
        card("CONFIGURAÇÕES")
        waitFor("Gravar agora, agendar e assistir")
        // The two-second settle lets Settings stop playback before the channel starts.
        settle(2_000)
        channel?.let(::playLive)
        click("Gravar agora, agendar e assistir")
        waitFor("Gravar agora ou agendar")
    }

    /** Runs the service the app started (Robolectric does not run started services by itself). */
    private fun runService(controller: ServiceController<RecordingService>? = null): ServiceController<RecordingService> {
        // Takes the next started service from the shadow application and checks that it targets
        // RecordingService; it fails if nothing was started.
        val intent: Intent = app.nextStartedService
        assertEquals(RecordingService::class.java.name, intent.component?.className)
        // Given a controller, the same service instance receives the new intent, such as the stop
        // command; otherwise a fresh service is built and created. Either way startCommand runs
        // with flags 0 and start id 1.
        return (controller?.withIntent(intent) ?: Robolectric.buildService(RecordingService::class.java, intent).create()).apply { startCommand(0, 1) }
    }

    /** A finished recording holding ten MPEG-TS packets. */
    private fun finished(title: String): RecordingJob = store.add(title, stream, System.currentTimeMillis(), 5).also { job ->
        store.file(job.id).writeBytes(ByteArray(188 * 10) { if (it % 188 == 0) 0x47 else 1 })
        // Marks the job done with 1880 bytes, ten 188-byte packets, each starting with the 0x47
        // sync byte written above.
        store.update(job.id, "done", bytes = 188 * 10)
    }

    @Test
    fun recordNowDownloadsTheLiveChannelAndStopKeepsTheFile() {
        panel("101")
        assertTrue(shows("SporTV"))
        tap("Iniciar gravação")
        waitFor("Gravação iniciada")
        // Tapping only asks for the service; running it makes the download begin.
        val service = runService()
        waitFor("Gravando")
        val id = store.list().single().id
        // Data first goes to the partial file; more than 188 bytes means more than one packet has
        // arrived.
        until("bytes arrive") { store.file(id, partial = true).length() > 188 }
        tap("Parar gravação")
        // The stop tap starts the service again, and that command goes to the same service
        // instance.
        runService(service)
        waitFor("Concluída")
        // After stopping, the final file must hold at least one packet and the partial file must
        // be gone.
        assertTrue(store.file(id).length() >= 188)
        assertFalse(store.file(id, partial = true).exists())
        // A few packets round down to Arquivo: 0 MB.
        assertTrue(shows(" até ") && shows("Arquivo: 0 MB"))
    }

    @Test
    fun scheduleArmsAnAlarmThatStartsItAndARestartArmsItAgain() {
        // Lets the shadow AlarmManager report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        panel("102")
        tap("Agendar")
        tap("Início:")
        // Tomorrow at 20:30:00.000 local time; zeroed seconds and milliseconds let it equal the
        // alarm's trigger time exactly.
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 20); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idling the main looper lets the date dialog's callback open the time picker.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(20, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor("20:30")
        edit("Duração em minutos", "")
        tap("Confirmar agendamento")
        // A cleared duration must be refused with the 1 to 180 minute range.
        waitFor("Escolha de 1 a 180 minutos.")
        edit("Duração em minutos", "45")
        tap("Confirmar agendamento")
        waitFor("Gravação agendada")
        waitFor("Agendada")
        val job = store.list().single()
        // The end is the start plus 45 × 60_000 = 2_700_000 ms.
        assertEquals(at.timeInMillis + 45 * 60_000L, job.end)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at.timeInMillis, alarm.triggerAtTime)
        // The alarm's broadcast starts the recording service for the job.
        RecordingReceiver().onReceive(context, shadowOf(alarm.operation!!).savedIntent)
        assertEquals(job.id, app.nextStartedService.getStringExtra("id"))
        // After a reboot the alarms are gone; the boot broadcast sets them again.
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm.operation!!)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        RecordingReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(at.timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun aJobLeftRecordingIsMarkedInterruptedWhenTheAppStarts() {
        // A job left in recording status; running the application's onCreate again must mark it
        // interrupted.
        val job = store.add("Jogo", stream, System.currentTimeMillis(), 5)
        store.update(job.id, "recording")
        (compose.activity.application as MultiPlayerApplication).onCreate()
        assertEquals("interrupted", store.get(job.id)!!.status)
    }

    @Test
    fun cancelAScheduledOneRetryAFailedOneAndDeleteAfterConfirming() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // One job an hour ahead, scheduled so that it has an alarm, and one failed job whose HTTP
        // 404 the list shows as the channel being unavailable.
        val later = store.add("Agendado", stream, System.currentTimeMillis() + 3_600_000, 30).also(store::schedule)
        val failed = store.add("Falhado", stream, System.currentTimeMillis(), 5).also { store.update(it.id, "error", "HTTP 404") }
        recordings()
        waitFor("O canal não está disponível no servidor agora.")
        // Retrying must requeue the failed job and start the service with its id.
        tap("Tentar novamente")
        assertEquals("queued", store.get(failed.id)!!.status)
        assertEquals(failed.id, app.nextStartedService.getStringExtra("id"))
        // Cancelling must delete the scheduled job and its alarm.
        tap("Cancelar agendamento")
        waitGone("Agendado")
        assertNull(store.get(later.id))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        tap("Excluir", 0)
        waitFor("Excluir item?")
        press("Excluir")
        waitFor("Item excluído.")
        // The remaining failed job must be deleted only after the confirmation's own Excluir.
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun aFinishedRecordingPlaysInAnExternalPlayerAndInTheApp() {
        val job = finished("Final do campeonato")
        recordings()
        waitFor("Concluída")
        tap("Player externo")
        // The external player must get an ACTION_VIEW intent with the MPEG-TS MIME type and a
        // content URI under the app's recordings authority.
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp2t", view.type)
        assertEquals("com.belbenix.multiplayer.recordings", view.data?.authority)
        tap("Assistir no app")
        waitFor("Proporção")
        // In-app playback must name the file recording:<id>.ts.
        assertEquals("recording:${job.id}.ts", player.playbackState.value.contentId)
    }

    @Test
    fun protectedRecordingsStayHiddenUntilTheParentalPin() {
        // A title starting with [18+] must stay hidden; the toggle then counts one protected
        // recording.
        finished("[18+] Canal Adulto")
        finished("Jornal")
        recordings()
        waitFor("Jornal")
        assertFalse(shows("Canal Adulto"))
        tap("Mostrar gravações protegidas (1)")
        waitFor("Digite seu PIN")
        edit("PIN", "0000")
        press("Desbloquear")
        waitFor("[18+] Canal Adulto")
    }

    @Test
    fun thePanelListsWatchAppointmentsAndDeletesOneAfterConfirming() {
        val channel = LiveChannel("104", "ESPN", null, "1", null, null, null)
        val now = System.currentTimeMillis()
        // The appointment runs from one to two hours from now, and add must return null for it.
        assertNull(container.watchAppointments.add(WatchAppointment(owner = "demo", title = "Clássico marcado", startsAt = now + 3_600_000, endsAt = now + 7_200_000, channel = channel)))
        panel()
        waitFor("Clássico marcado")
        tap("Excluir")
        waitFor("Excluir item?")
        press("Excluir")
        waitFor("Item excluído.")
        assertFalse(shows("Clássico marcado"))
        assertTrue(container.watchAppointments.items.value.isEmpty())
    }
}
