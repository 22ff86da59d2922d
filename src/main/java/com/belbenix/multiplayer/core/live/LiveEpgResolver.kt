/*
 * Builds an ordered list of stream ids that may share guide data with a channel, then loads
 * programs for each id in turn until one returns entries. The list starts with the current
 * channel, then channels with the same cleaned EPG id, then its quality variants from
 * LiveResolutionHelper. Ids are deduplicated, keeping the first occurrence.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.LiveChannel
import java.util.concurrent.CancellationException

object LiveEpgResolver {
    // Trimmed EPG channel id, or null when it is blank or a placeholder value.
    private fun epgId(channel: LiveChannel): String? =
        channel.epgChannelId?.trim()?.takeIf { it.isNotBlank() && it.lowercase() !in setOf("0", "null", "none") }

    fun candidateIds(current: LiveChannel, channels: List<LiveChannel>): List<String> {
        val epgId = epgId(current)
        val sameGuide = epgId?.let { id ->
            channels.filter { this.epgId(it) == id }
        }.orEmpty()
        val sameStream = LiveResolutionHelper.variantsFor(current, channels).map { it.channel }
        return (listOf(current) + sameGuide + sameStream).map { it.id }.distinct()
    }

    suspend fun firstAvailable(
        streamIds: List<String>,
        load: suspend (String) -> List<EpgProgram>,
    ): List<EpgProgram> {
        for (id in streamIds.distinct()) {
            try {
                val programs = load(id)
                if (programs.isNotEmpty()) return programs
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Try the next stream id.
            }
        }
        // Reached when the list is empty or every id failed or loaded nothing.
        return emptyList()
    }
}
