package com.belbenix.multiplayer.core.network

import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe holder of the active server's base URL.
 * Read by the dynamic DNS interceptor and the stream URL builder.
 */
object ActiveServer {
    private val baseUrlRef = AtomicReference("")

    var baseUrl: String
        get() = baseUrlRef.get().trimEnd(*charArrayOf())
        set(value) {
            val normalized = value.trim().ifBlank { "" }
            val withoutSlash = if (normalized.endsWith("/")) normalized.dropLast(1) else normalized
            baseUrlRef.set(withoutSlash)
        }

    fun hasServer(): Boolean = baseUrl.isNotBlank()
}
