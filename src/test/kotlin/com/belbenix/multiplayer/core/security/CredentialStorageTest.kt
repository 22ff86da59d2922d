/*
 * Tests CredentialStorage, which holds a session pair and persistent profiles kept per username
 * and server id. getCredentials returns the session pair when one is set, and otherwise the
 * persistent one. The tests cover that precedence, how saves update or add profiles, and profile
 * rename and deletion.
 */
package com.belbenix.multiplayer.core.security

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
class CredentialStorageTest {
    private val storage = CredentialStorage(ApplicationProvider.getApplicationContext())

    @Test
    fun sessionWinsAndPersistentIsTheFallback() {
        assertNull(storage.getCredentials())
        storage.savePersistentCredentials("ana", "p1", "s1", "Servidor 1")
        // With no session set, the persistent pair is returned.
        assertEquals("ana" to "p1", storage.getCredentials())
        storage.setSessionCredentials("bia", "p2")
        assertEquals("bia" to "p2", storage.getCredentials())
        // The session and the active pair are both cleared, but the saved profile stays listed.
        storage.clearActiveSessionKeepProfiles()
        assertNull(storage.getCredentials())
        assertEquals(1, storage.listProfiles(emptyMap()).size)
        storage.clearAll()
        assertTrue(storage.listProfiles(emptyMap()).isEmpty())
    }

    @Test
    fun profilesAreKeptPerUsernameAndServer() {
        storage.savePersistentCredentials("ana", "old", "s1", "Servidor 1")
        // The same user and server update one profile. An empty display name keeps the name
        // "Servidor 1".
        storage.savePersistentCredentials("ana", "new", "s1", "")
        // A different server id adds a second profile.
        storage.savePersistentCredentials("ana", "new", "s2", "Servidor 2")
        // After this save without a server or name, the s1 profile holds "newer" and is the active
        // one.
        storage.savePersistentCredentials("ana", "newer", null, null)
        val profiles = storage.listProfiles(mapOf("s2" to "DNS Dois"))
        // Names from the map replace the saved name for s2. s1 is not in the map and keeps its own
        // name.
        assertEquals(listOf("Servidor 1", "DNS Dois"), profiles.map { it.displayName })
        assertEquals(listOf(true, false), profiles.map { it.isActive })
        val first = profiles.first().id
        assertEquals("ana" to "newer", storage.getProfileCredentials(first))
        assertEquals("s1", storage.getProfileServerId(first))
    }

    @Test
    fun renameValidatesAndDeletingTheActiveProfileEndsTheSession() {
        storage.savePersistentCredentials("ana", "p", "s1", "Servidor 1")
        val id = storage.listProfiles(emptyMap()).single().id
        // A blank name is refused.
        assertThrows(IllegalArgumentException::class.java) { storage.renameProfile(id, "  ") }
        // The new name is trimmed before it is stored.
        storage.renameProfile(id, " Sala ")
        assertEquals("Sala", storage.listProfiles(emptyMap()).single().displayName)
        // An unknown id deletes nothing and returns false.
        assertFalse(storage.deleteProfile("other"))
        assertTrue(storage.deleteProfile(id))
        // Deleting the active profile also clears the current credentials.
        assertNull(storage.getCredentials())
        assertNull(storage.getProfileCredentials(id))
    }
}
