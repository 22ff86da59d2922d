/*
 * Tests AdultContentGuard, a shared object, so setUp resets it and loads category lists before
 * each test. In those lists, live "9" and series "5" carry adult labels. register ties an item id
 * to its category and title. isRestricted judges a PlaybackRequest by its category, by the
 * registered or requested title, or through its parent series. requiresPin combines restriction
 * with a lock that is set by unlock, lock and the playback callbacks. enterCategory marks the
 * browsed content type as a protected area.
 */
package com.belbenix.multiplayer.core.security

import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AdultContentGuardTest {
    private fun request(id: String, type: ContentType = ContentType.LIVE, title: String = "Canal $id", parentId: String? = null) =
        PlaybackRequest(id, type, title, null, null, parentId = parentId)

    @Before
    fun setUp() {
        AdultContentGuard.reset()
        AdultContentGuard.categories(ContentType.LIVE, listOf("1" to "Esportes", "9" to "XXX Adultos"))
        AdultContentGuard.categories(ContentType.SERIES, listOf("5" to "Séries +18"))
    }

    @Test
    fun registryRestrictsByCategoryOrLabel() {
        AdultContentGuard.register(ContentType.LIVE, "10", "1", "SporTV")
        AdultContentGuard.register(ContentType.LIVE, "11", "9", "Canal Noturno")
        AdultContentGuard.register(ContentType.MOVIE, "20", "3", "Filme Erótico")
        AdultContentGuard.register(ContentType.SERIES, "30", "5", "Série")
        assertTrue(AdultContentGuard.isAdultCategory(ContentType.LIVE, "9"))
        // Categories are kept per content type, so "9" is adult only for LIVE.
        assertFalse(AdultContentGuard.isAdultCategory(ContentType.MOVIE, "9"))
        assertFalse(AdultContentGuard.isRestricted(request("10")))
        assertTrue(AdultContentGuard.isRestricted(request("11")))
        // The movie is restricted by its registered title, even though the request carries another
        // title.
        assertTrue(AdultContentGuard.isRestricted(request("20", ContentType.MOVIE, "Outro título")))
        // The episode inherits the restriction through its parent "30", which is registered in
        // adult series category "5".
        assertTrue(AdultContentGuard.isRestricted(request("31", ContentType.EPISODE, "Episódio 1", parentId = "30")))
        // A category list loaded after its items still restricts them.
        AdultContentGuard.register(ContentType.MOVIE, "21", "7", "Sem nome")
        AdultContentGuard.categories(ContentType.MOVIE, listOf("7" to "Adultos"))
        // The movie was registered before its category list loaded and is restricted once the list
        // arrives.
        assertTrue(AdultContentGuard.isRestricted(request("21", ContentType.MOVIE)))
        AdultContentGuard.reset()
        // reset also forgets registrations, so "11" is no longer restricted.
        assertFalse(AdultContentGuard.isRestricted(request("11")))
    }

    @Test
    fun adultLabels() {
        assertTrue(AdultContentGuard.isAdultLabel("[18+] Programa"))
        listOf("XXX", "Adultos", "+18 Filmes", "Canais 18+", "Pornô").forEach { assertTrue(it, AdultContentGuard.isAdultLabel(it)) }
        listOf("Esportes", "Filmes 2018", "Notícias", "Sexta-feira").forEach { assertFalse(it, AdultContentGuard.isAdultLabel(it)) }
    }

    @Test
    fun pinIsRequiredWhileLocked() {
        val adult = request("1", title = "[18+] Gravação")
        // The adult label in the request's own title is enough, with no registration.
        assertTrue(AdultContentGuard.requiresPin(adult))
        assertFalse(AdultContentGuard.requiresPin(request("2")))
        AdultContentGuard.unlock()
        AdultContentGuard.onPlaybackSelected(adult)
        // After unlock, selecting the adult item needs no PIN.
        assertFalse(AdultContentGuard.requiresPin(adult))
        AdultContentGuard.onPlaybackStopped(lockAdult = false)
        // Stopping with lockAdult = false keeps the unlock.
        assertFalse(AdultContentGuard.requiresPin(adult))
        AdultContentGuard.onPlaybackStopped(lockAdult = true)
        // Stopping with lockAdult = true locks again.
        assertTrue(AdultContentGuard.requiresPin(adult))
        AdultContentGuard.unlock()
        AdultContentGuard.onPlaybackSelected(request("2"))
        // Selecting a non-adult item after an unlock locks again.
        assertTrue(AdultContentGuard.requiresPin(adult))
        AdultContentGuard.unlock()
        AdultContentGuard.lock()
        assertTrue(AdultContentGuard.requiresPin(adult))
    }

    @Test
    fun protectedAreaFollowsTheBrowsedCategory() {
        AdultContentGuard.enterCategory(ContentType.LIVE, "9")
        assertTrue(AdultContentGuard.isProtectedArea(ContentType.LIVE))
        assertFalse(AdultContentGuard.isProtectedArea(ContentType.MOVIE))
        AdultContentGuard.unlock()
        // Entering a non-adult category clears the protected area and also brings back the PIN
        // demand, despite the earlier unlock.
        AdultContentGuard.enterCategory(ContentType.LIVE, "1")
        assertFalse(AdultContentGuard.isProtectedArea(ContentType.LIVE))
        assertTrue(AdultContentGuard.requiresPin(request("x", title = "XXX")))
    }
}
