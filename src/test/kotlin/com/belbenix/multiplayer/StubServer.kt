package com.belbenix.multiplayer

import java.io.File
import java.net.Socket

/**
 * Starts stubs/server.py on the port that R.string.panel_url names, once per JVM (each Robolectric
 * sandbox loads this class anew, so a running server is found by its port), and stops it at exit.
 */
object StubServer {
    const val PORT = 18480
    val base = "http://127.0.0.1:$PORT"

    @Synchronized
    fun start() {
        if (runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess) return
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "$PORT")
            .redirectError(File("target/stub-server.log").apply { parentFile.mkdirs() })
            .start()
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready?.startsWith("stub listening") == true) { "stub server did not start: $ready" }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }
}
