/*
 * Tests RecordingStore, which keeps recording jobs made of a title, a source URL, a start time and
 * a length in minutes. The tests cover add's validation, refusal of overlapping active jobs,
 * recovery of jobs left recording, and the companion rules for status, playability and error text.
 * soon is one minute ahead of the moment the test instance is built.
 */
package com.belbenix.multiplayer.core.recording

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecordingStoreTest {
    private val store = RecordingStore(ApplicationProvider.getApplicationContext())
    private val soon = System.currentTimeMillis() + 60_000L

    @Test
    fun addAcceptsOneTo180MinutesInTheFuture() {
        // A length of 0 or 181 minutes is refused with the same message.
        listOf(0, 181).forEach { minutes ->
            assertEquals("Escolha de 1 a 180 minutos.", assertThrows(IllegalArgumentException::class.java) { store.add("A", "http://h/a.ts", soon, minutes) }.message)
        }
        // A start one hour before soon with 30 minutes ends before now, so the job is refused.
        assertEquals("Horário já encerrado.", assertThrows(IllegalArgumentException::class.java) { store.add("A", "http://h/a.ts", soon - 3_600_000L, 30) }.message)
        // 180 minutes is the accepted upper bound.
        val job = store.add("A", "http://h/a.ts", soon, 180)
        assertEquals(180, job.durationMinutes)
        assertEquals("http://h/a.ts", store.source(job.id))
        // The store starts this test empty, so list() returns only the new job.
        assertEquals(listOf(job), store.list())
    }

    @Test
    fun overlappingActiveJobsAreRefused() {
        val first = store.add("A", "u", soon, 30)
        // B would start at minute 29 of the 30-minute job A, overlapping it by one minute.
        assertThrows(IllegalArgumentException::class.java) { store.add("B", "u", soon + 29 * 60_000L, 10) }
        // A job that starts exactly at first.end is accepted, so the end of a job does not count
        // as an overlap.
        store.add("C", "u", first.end, 10)
        store.update(first.id, "done")
        // D overlaps only the first job, which no longer blocks new jobs once it is marked "done".
        store.add("D", "u", soon, 5)
    }

    @Test
    fun interruptedJobsKeepTheirPartialFile() {
        val job = store.add("A", "u", soon, 10)
        store.update(job.id, "recording")
        // Two 188-byte packets, for 376 bytes.
        store.file(job.id, partial = true).writeBytes(ByteArray(376) { if (it % 188 == 0) 0x47 else 0 })
        // A job still marked "recording" becomes "interrupted" and keeps the size of its partial
        // file.
        store.recoverInterrupted()
        val recovered = store.get(job.id)!!
        assertEquals("interrupted", recovered.status)
        assertEquals(376L, recovered.fileSize)
        assertTrue(recovered.error.isNotBlank())
        // For an interrupted job, the partial file is the one that plays.
        assertEquals(store.file(job.id, partial = true), store.playableFile(job.id))
        assertTrue(RecordingStore.isPlayable(recovered))
    }

    @Test
    fun statusRules() {
        val job = RecordingJob("id", "T", 0, 60_000, "scheduled")
        // "queued" counts as scheduled, just as "scheduled" does.
        assertTrue(RecordingStore.isScheduled(job) && RecordingStore.isScheduled(job.copy(status = "queued")))
        assertTrue(RecordingStore.isActive(job.copy(status = "recording")) && RecordingStore.isActive(job.copy(status = "stopping")))
        // A recording job is never playable, whatever its byte count.
        assertFalse(RecordingStore.isPlayable(job.copy(status = "recording", bytes = 10_000)))
        assertFalse(RecordingStore.isPlayable(job.copy(status = "error", bytes = 100)))
        // A finished job with a single 188-byte packet is playable.
        assertTrue(RecordingStore.isPlayable(job.copy(status = "done", bytes = 188)))
        assertEquals("Concluída", RecordingStore.statusLabel("done"))
        // A "done" job reports no error, even when it has a detail.
        assertEquals("", job.copy(status = "done", detail = "x").error)
        assertEquals("O servidor recusou a gravação. Verifique seu acesso.", RecordingStore.friendlyError("HTTP 403"))
        assertEquals("Falha de conexão durante a gravação.", RecordingStore.friendlyError("IO: timeout"))
        // Text without a known prefix passes through unchanged.
        assertEquals("Horário perdido.", RecordingStore.friendlyError("Horário perdido."))
        assertNull(store.get("missing"))
    }
}
