package com.belbenix.multiplayer.core.recording

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class RecordingServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = RecordingStore(context)
    /**
     * Ten 188-byte transport-stream packets, each starting with the 0x47 sync byte.
     */
    private val payload = ByteArray(188 * 10) { if (it % 188 == 0) 0x47 else 1 }
    /**
     * Port 0 lets the system choose a free port, which record() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/live/ok.ts") { it.sendResponseHeaders(200, payload.size.toLong()); it.responseBody.use { body -> body.write(payload) } }
        // A length of -1 sends the 403 with no body.
        createContext("/live/denied.ts") { it.sendResponseHeaders(403, -1); it.close() }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun record(path: String, start: Long): RecordingJob {
        // Each job is five minutes long, so a stream that closes sooner ends before the scheduled
        // end.
        val job = store.add("T", "http://127.0.0.1:${server.address.port}$path", start, 5)
        // create() and then startCommand() deliver the "start" intent with the job id, as the
        // system would.
        Robolectric.buildService(RecordingService::class.java, Intent().setAction("start").putExtra("id", job.id)).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 15_000
        // Polls every 50 ms, for at most 15 s, until the job leaves "scheduled" or "recording".
        while (System.currentTimeMillis() < deadline && store.get(job.id)!!.status in listOf("scheduled", "recording")) Thread.sleep(50)
        return store.get(job.id)!!
    }

    @Test
    fun streamClosedBeforeTheEndIsKeptAsInterrupted() {
        // The server sends the whole payload and closes the stream long before the five minutes
        // are over.
        val job = record("/live/ok.ts", System.currentTimeMillis())
        assertEquals("interrupted", job.status)
        assertEquals(payload.size.toLong(), job.fileSize)
        assertArrayEquals(payload, store.file(job.id).readBytes())
        // When a stream is interrupted, its finished file is still the one that plays.
        assertEquals(store.file(job.id), store.playableFile(job.id))
    }

    @Test
    fun refusedSourceEndsInError() {
        // Even with a start ten minutes ahead, the refused job ends in "error" within the polling
        // window.
        val job = record("/live/denied.ts", System.currentTimeMillis() + 10 * 60_000L)
        assertEquals("error", job.status)
        assertEquals("O servidor recusou a gravação. Verifique seu acesso.", RecordingStore.friendlyError(job.error))
    }
}
