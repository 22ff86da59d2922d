/*
 * Caches string payloads in files named after the key's SHA-256 hex, checks their age on read
 * against the file's modification time, and synchronizes every operation on the instance.
 */
package com.belbenix.multiplayer.data.repository

import java.io.File
import java.security.MessageDigest

class CatalogFileCache(private val directory: File) {
    private fun file(key: String): File {
        val bytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        // The 32-byte digest gives a fixed 64-character hex name whatever the key's length or
        // characters.
        val name = bytes.joinToString("") { "%02x".format(it) } + ".cache"
        return File(directory, name)
    }

    @Synchronized
    fun read(key: String, maxAgeMs: Long): String? {
        val target = file(key)
        // A missing file, one older than maxAgeMs, or a failed read all return null.
        if (!target.isFile || System.currentTimeMillis() - target.lastModified() > maxAgeMs) return null
        return runCatching { target.readText() }.getOrNull()
    }

    @Synchronized
    fun write(key: String, payload: String) {
        directory.mkdirs()
        val target = file(key)
        // The payload goes to a temporary file first, and the target is deleted and replaced only
        // after that write completes.
        val temporary = File(directory, "${target.name}.tmp")
        temporary.writeText(payload)
        if (target.exists() && !target.delete()) {
            error("")
        }
        check(temporary.renameTo(target)) { "Não foi possível atualizar o cache." }
    }

    @Synchronized
    fun clear() {
        directory.listFiles()
            ?.filter(File::isFile)
            ?.forEach(File::delete)
    }
}
