/*
 * Tests ChannelNameMatcher. normalize lowercases names and drops accents, quality tags and
 * punctuation. findBestMatch picks one channel from a list for a query, or returns null.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChannelNameMatcherTest {
    /**
     * Each channel's id is its list index as a string, its category is "1", and its other fields
     * are null.
     */
    private fun channels(vararg names: String) = names.mapIndexed { index, name -> LiveChannel("$index", name, null, "1", null, null, null) }

    @Test
    fun normalizeDropsAccentsQualityAndPunctuation() {
        assertEquals("esporte interativo", ChannelNameMatcher.normalize("Espórte Interativo FHD"))
        // "+" becomes "plus", and the bracketed quality tag is removed.
        assertEquals("disney plus", ChannelNameMatcher.normalize("Disney+ [HD]"))
    }

    @Test
    fun bestMatchPrefersExactNameThenQuality() {
        val list = channels("SporTV 2 HD", "SporTV SD", "SporTV FHD", "Premiere Clubes")
        assertEquals("Premiere Clubes", ChannelNameMatcher.findBestMatch("premiere", list)?.name)
        // Of the plain SporTV variants, FHD wins over SD. "SporTV 2 HD" is not chosen, since its
        // number sets it apart.
        assertEquals("SporTV FHD", ChannelNameMatcher.findBestMatch("sportv", list)?.name)
        // A numbered query keeps its number: the plain "sportv" group is not pulled in.
        assertEquals("SporTV 2", ChannelNameMatcher.findBestMatch("SporTV 2", channels("SporTV FHD", "SporTV 2", "SporTV 3"))?.name)
    }

    @Test
    fun aliasesAndPpvPenalty() {
        assertEquals("Disney Plus HD", ChannelNameMatcher.findBestMatch("Disney+", channels("Disney Plus HD", "Discovery"))?.name)
        // A name carrying a PPV prefix loses to the same name without it.
        assertEquals("OneFootball", ChannelNameMatcher.findBestMatch("onefootball", channels("PPV OneFootball", "OneFootball"))?.name)
    }

    @Test
    fun weakOrEmptyQueriesFindNothing() {
        assertNull(ChannelNameMatcher.findBestMatch("", channels("SporTV")))
        assertNull(ChannelNameMatcher.findBestMatch("sportv", emptyList()))
        // A query that shares no name with any channel gives null rather than a weak pick.
        assertNull(ChannelNameMatcher.findBestMatch("globo", channels("SporTV", "ESPN")))
    }
}
