/*
 * Tests LiveResolutionHelper, which reads quality tags out of channel names and groups the
 * channels that differ only by that tag. The tests cover label and name cleanup, the best-first
 * order of a group, the visible list that keeps one entry per group, and the fallback past failed
 * variants.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveResolutionHelperTest {
    private fun channel(id: String, name: String, category: String = "1", favorite: Boolean = false) =
        LiveChannel(id, name, null, category, null, null, null, favorite)

    @Test
    fun labelsAndNames() {
        assertEquals("FHD", LiveResolutionHelper.detectLabel("News (Full HD)"))
        assertEquals("4K", LiveResolutionHelper.detectLabel("Filmes 4K"))
        assertEquals("HD", LiveResolutionHelper.detectLabel("Band 720p"))
        // A name with no quality tag is labelled "Original".
        assertEquals("Original", LiveResolutionHelper.detectLabel("Band"))
        // displayName also drops a codec tag such as [HEVC].
        assertEquals("Sport", LiveResolutionHelper.displayName("Sport HD [HEVC]"))
        assertEquals("news", LiveResolutionHelper.baseName("News (FHD)"))
        // "sd" inside a word is no tag.
        assertEquals("HD" to "Thursday Night", LiveResolutionHelper.detectLabel("Thursday Night HD") to LiveResolutionHelper.displayName("Thursday Night HD"))
    }

    @Test
    fun variantsOfOneChannelAreGroupedBestFirst() {
        // Channel 4 has the same name but category "2", so it is kept out of the group formed by
        // channels 1 to 3.
        val list = listOf(channel("1", "Globo SD"), channel("2", "Globo FHD", favorite = true), channel("3", "Globo HD"), channel("4", "Globo HD", category = "2"))
        // Variants run best first (FHD, HD, SD), whichever member the lookup starts from.
        assertEquals(listOf("2", "3", "1"), LiveResolutionHelper.variantsFor(list[0], list).map { it.channel.id })
        val visible = LiveResolutionHelper.visibleChannels(list)
        // Each category gives one "Globo" entry. The first entry takes the id and favourite flag
        // of its FHD variant.
        assertEquals(listOf("Globo" to true, "Globo" to false), visible.map { it.name to it.isFavorite })
        assertEquals("2", visible.first().id)
    }

    @Test
    fun nextAvailableSkipsFailedVariants() {
        val list = listOf(channel("1", "ESPN HD"), channel("2", "ESPN SD"), channel("3", "ESPN 4K"))
        // Starting from SD with the 4K variant failed, the next choice is the HD variant "1".
        assertEquals("1", LiveResolutionHelper.nextAvailable(list[1], list, setOf("3"))?.id)
        // When every variant has failed, there is nothing left to try.
        assertNull(LiveResolutionHelper.nextAvailable(list[1], list, setOf("1", "2", "3")))
        // The menu lists every label best first, including the variant that is playing.
        assertEquals(listOf("4K", "HD", "SD"), LiveResolutionHelper.menuOptions(list[1], list).map { it.label })
    }
}
