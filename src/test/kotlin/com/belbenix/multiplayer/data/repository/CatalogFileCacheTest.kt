/*
 * Exercises CatalogFileCache, which keeps one .cache file per key inside a directory. read takes a
 * maximum age in milliseconds and misses when the file's last-modified time is older than that.
 * write replaces an existing entry and clear removes every entry. Each test gets a fresh
 * TemporaryFolder.
 */
package com.belbenix.multiplayer.data.repository

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CatalogFileCacheTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val directory: File get() = File(folder.root, "catalog-v2")
    /**
     * lazy so that the cache is only built after the TemporaryFolder rule has created its root.
     */
    private val cache by lazy { CatalogFileCache(directory) }

    @Test
    fun `distinct keys are kept in distinct files`() {
        cache.write("dns1|ana|pw|live_streams_1", "[1]")
        cache.write("dns1|ana|pw|live_streams_2", "[2]")
        cache.write("dns2|ana|pw|live_streams_1", "[3]")

        assertEquals(3, directory.listFiles()!!.count { it.name.endsWith(".cache") })
        assertEquals("[1]", cache.read("dns1|ana|pw|live_streams_1", Long.MAX_VALUE))
        assertEquals("[2]", cache.read("dns1|ana|pw|live_streams_2", Long.MAX_VALUE))
        assertEquals("[3]", cache.read("dns2|ana|pw|live_streams_1", Long.MAX_VALUE))
        // A key that differs only in its user part still misses, so whole keys are kept apart.
        assertNull(cache.read("dns1|bia|pw|live_streams_1", Long.MAX_VALUE))
    }

    @Test
    fun `an entry older than the ttl is a miss but still serves as a stale fallback`() {
        cache.write("k", "payload")
        val ttl = 5 * 60_000L
        assertEquals("payload", cache.read("k", ttl))

        // Backdating the file to one minute past the ttl makes it a miss, yet a maximum age of
        // Long.MAX_VALUE still returns it.
        directory.listFiles()!!.single().setLastModified(System.currentTimeMillis() - ttl - 60_000L)
        assertNull(cache.read("k", ttl))
        assertEquals("payload", cache.read("k", Long.MAX_VALUE))
    }

    @Test
    fun `a write replaces the entry and clear removes every entry`() {
        cache.write("k", "old")
        cache.write("k", "new")
        assertEquals("new", cache.read("k", Long.MAX_VALUE))
        assertEquals(1, directory.listFiles()!!.size)

        cache.clear()
        assertNull(cache.read("k", Long.MAX_VALUE))
    }
}
