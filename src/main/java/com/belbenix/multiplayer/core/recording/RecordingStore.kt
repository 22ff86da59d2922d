/*
 * Keeps recording jobs as a JSON array in a file written through AtomicFile, while each job's
 * source URL is kept apart in encrypted preferences under the job id. Every change reads the whole
 * list, edits it and writes it back while holding a lock that all instances share through the
 * companion object. add stores the URL before the job itself, and schedule then sets an exact
 * wake-up alarm whose broadcast carries the id. restore and recoverInterrupted bring stored
 * statuses back in line, and each job's data lives in "<id>.part" while partial or "<id>.ts" when
 * final.
 */
package com.belbenix.multiplayer.core.recording

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.AtomicFile
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RecordingStore(private val context: Context) {
    /**
     * A missing file is read as an empty job list, so the first save creates it.
     */
    private val metadata = AtomicFile(File(context.filesDir, "recordings.json"))
    /**
     * Built lazily, so the encrypted preferences are only opened on the first source, add or
     * delete call.
     */
    private val vault: SharedPreferences by lazy {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "recording_sources",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Re-reads the file on every call. Missing optional keys become "" or 0. JVM monitors are
     * reentrant, so callers that already hold lock can call this.
     */
    fun list(): List<RecordingJob> = synchronized(lock) {
        val array = try {
            metadata.openRead().use { JSONArray(InputStreamReader(it, Charsets.UTF_8).readText()) }
        } catch (_: FileNotFoundException) { JSONArray() }
        buildList(array.length()) {
            (0 until array.length()).forEach { index ->
                val item = array.getJSONObject(index)
                add(RecordingJob(item.getString("id"), item.getString("title"), item.getLong("start"), item.getLong("end"), item.getString("status"), item.optString("detail"), item.optLong("bytes"), item.optString("channelId"), item.optLong("programStart")))
            }
        }.sortedByDescending { it.start }
    }

    /**
     * Replaces the whole file and is only called with lock held. If writing fails, failWrite drops
     * the new data so the previous file stays, and the exception is rethrown. toByteArray uses
     * UTF-8 by default, which matches the reader in list.
     */
    private fun save(jobs: List<RecordingJob>) {
        val payload = JSONArray()
        jobs.forEach {
            payload.put(JSONObject().put("id", it.id).put("title", it.title).put("start", it.start).put("end", it.end).put("status", it.status).put("detail", it.detail).put("bytes", it.bytes).put("channelId", it.channelId).put("programStart", it.programStart))
        }
        val stream = metadata.startWrite()
        try {
            stream.write(payload.toString().toByteArray())
            metadata.finishWrite(stream)
        } catch (exception: Exception) {
            metadata.failWrite(stream)
            throw exception
        }
    }

    fun get(id: String) = list().find { it.id == id }
    /**
     * Throws IllegalStateException when no URL is stored for the id.
     */
    fun source(id: String) = vault.getString(id, null) ?: error("Origem indisponível. Crie um novo agendamento.")
    fun file(id: String, partial: Boolean = false): File {
        // Accepts only 36 characters of lowercase hex and hyphens, the shape
        // UUID.randomUUID().toString() gives, so the name cannot hold '/' or '.'.
        require(Regex("[a-f0-9-]{36}").matches(id))
        // Falls back to internal storage when external storage is unavailable.
        val root = context.getExternalFilesDir("recordings") ?: File(context.filesDir, "recordings")
        return File(root, "$id${if (partial) ".part" else ".ts"}").apply { parentFile?.mkdirs() }
    }

    /**
     * Sets status, detail and bytes together, so the defaults clear detail and bytes. An unknown
     * id rewrites the list unchanged.
     */
    fun update(id: String, status: String, detail: String = "", bytes: Long = 0) = synchronized(lock) { save(list().map { if (it.id == id) it.copy(status = status, detail = detail, bytes = bytes) else it }) }
    fun add(title: String, url: String, start: Long, minutes: Int, channelId: String = "", programStart: Long = 0): RecordingJob = synchronized(lock) {
        require(minutes in 1..180) { "Escolha de 1 a 180 minutos." }
        // For example, 30 minutes adds 1,800,000 ms to start.
        val end = start + minutes * 60_000L
        require(end > System.currentTimeMillis()) { "Horário já encerrado." }
        // The comparisons are strict, so a job may start exactly when another ends. Only scheduled
        // and recording jobs block the slot.
        require(list().none { it.status in listOf("scheduled", "recording") && start < it.end && end > it.start }) { "Já existe uma gravação nesse período." }
        val id = UUID.randomUUID().toString()
        // commit writes synchronously. If it fails, no job is saved. This method does not set the
        // alarm, which schedule does.
        check(vault.edit().putString(id, url).commit()) { "Não foi possível salvar o agendamento." }
        RecordingJob(id, title, start, end, "scheduled", channelId = channelId, programStart = programStart).also { save(list() + it) }
    }

    /**
     * Exact alarms need this check only from Android 12 (S) on.
     */
    fun canSchedule() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    fun schedule(job: RecordingJob) {
        require(canSchedule()) { "Permita alarmes e lembretes para agendar." }
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, job.start, pending(job.id))
    }

    /**
     * Every job uses request code 0, but the action "record.<id>" makes each job's PendingIntent
     * distinct. That is why cancel(pending(id)) matches only that job's alarm.
     */
    private fun pending(id: String) = PendingIntent.getBroadcast(context, 0, Intent(context, RecordingReceiver::class.java).setAction("record.$id").putExtra("id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The alarm is cancelled even when the job is unknown. A recording job becomes "stopping" and
     * the service is told to stop. Any other status becomes "cancelled".
     */
    fun cancel(id: String): Unit = synchronized(lock) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(id))
        val job = get(id) ?: return
        update(id, if (job.status == "recording") "stopping" else "cancelled")
        if (job.status == "recording") context.startService(Intent(context, RecordingService::class.java).setAction("stop").putExtra("id", id))
    }

    /**
     * Active jobs are refused. Otherwise the alarm, both files, the stored URL and then the
     * metadata are removed in that order, and a failed step throws before the later ones run.
     */
    fun delete(id: String): Unit = synchronized(lock) {
        val job = get(id) ?: return
        if (job.status in listOf("recording", "stopping")) throw IllegalArgumentException("Pare a gravação antes de excluir.")
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(id))
        listOf(file(id), file(id, true)).forEach { if (it.exists()) check(it.delete()) { "Não foi possível excluir o arquivo." } }
        check(vault.edit().remove(id).commit()) { "Não foi possível remover a origem." }
        save(list().filterNot { it.id == id })
    }

    // A playable file holds at least one 188-byte MPEG-TS packet and starts with the 0x47 sync byte.
    fun playableFile(id: String) = listOf(file(id), file(id, true)).firstOrNull {
        // Only the first byte is read. Any I/O error counts as not playable, and the final file is
        // tried before the partial one.
        it.isFile && it.length() >= 188 &&
            runCatching { FileInputStream(it).use { stream -> stream.read() == 0x47 } }.getOrDefault(false)
    }

    fun recoverInterrupted() = list().filter { it.status in listOf("recording", "stopping") }.forEach {
        // length() gives 0 when no partial file exists. Each update takes the lock on its own.
        update(it.id, "interrupted", "O Android encerrou a gravação antes do fim. O trecho já recebido foi preservado.", file(it.id, true).length())
    }

    fun restore() = list().forEach {
        // The order matters. For example, a job ending at 09:30 that is checked at 10:00 becomes
        // "error" before rescheduling is tried. Scheduled jobs are left untouched while exact
        // alarms are not allowed.
        when {
            it.status == "scheduled" && it.end <= System.currentTimeMillis() -> update(it.id, "error", "Horário perdido: aparelho indisponível.")
            it.status == "scheduled" && canSchedule() -> schedule(it)
            it.status == "recording" || it.status == "stopping" -> update(it.id, "interrupted", "O Android encerrou a gravação antes do fim. O trecho já recebido foi preservado.", file(it.id, true).length())
        }
    }

    companion object {
        /**
         * It is held in the companion, so all RecordingStore instances in the process share it.
         */
        private val lock = Any()

        /**
         * Unknown statuses are shown as they are.
         */
        fun statusLabel(status: String): String = when (status) {
            "scheduled" -> "Agendada"
            "queued" -> "Aguardando"
            "recording" -> "Gravando"
            "stopping" -> "Parando"
            "done" -> "Concluída"
            "cancelled" -> "Cancelada"
            "interrupted" -> "Interrompida"
            "error" -> "Falhou"
            else -> status
        }

        /**
         * Turns the technical reasons RecordingService stores ("HTTP <code>", "IO: <message>") into
         * user text; other details are already user text and are kept.
         */
        fun friendlyError(detail: String): String = when {
            // This is checked before the general "HTTP " case so that 401 and 403 get their own
            // text.
            detail.startsWith("HTTP 401") || detail.startsWith("HTTP 403") -> "O servidor recusou a gravação. Verifique seu acesso."
            detail.startsWith("HTTP ") -> "O canal não está disponível no servidor agora."
            detail.startsWith("IO: ") -> "Falha de conexão durante a gravação."
            else -> detail
        }

        /** Waiting to record: scheduled, or queued again by "Tentar novamente". */
        fun isScheduled(job: RecordingJob): Boolean = job.status == "scheduled" || job.status == "queued"

        /** Not running and holding at least one 188-byte MPEG-TS packet. */
        fun isPlayable(job: RecordingJob): Boolean = !isActive(job) && !isScheduled(job) && job.bytes >= 188

        fun isActive(job: RecordingJob): Boolean = job.status == "recording" || job.status == "stopping"
    }
}
