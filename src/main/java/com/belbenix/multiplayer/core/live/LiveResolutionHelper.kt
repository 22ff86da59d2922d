/*
 * Treats channels that differ only by quality or codec tags in their names as versions of one
 * channel. Names are reduced to a lowercase base name. Channels with the same category and an
 * equal non-blank base name are variants, ranked by label priority. Listing, fallback and menu
 * choices all use that ranking.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlin.text.Regex
import kotlin.text.RegexOption

object LiveResolutionHelper {
    /**
     * Matches a quality token as a whole word, or with leading separators and optional
     * parentheses, such as "_4K" or " (Full HD)".
     */
    private val qualityRegex = Regex(
        pattern = "(?i)(\\b(?:uhd|fhd|full\\s*hd|hd|sd|4k|8k|1080p|720p|480p|360p)\\b|[\\s_\\-]*\\(?\\s*(?<![a-z0-9])(?:uhd|fhd|full\\s*hd|hd|sd|4k|8k|1080p|720p|480p|360p)(?![a-z0-9])\\s*\\)?)",
        options = setOf(RegexOption.IGNORE_CASE),
    )
    private val labelPriority = mapOf(
        "8K" to 80,
        "4K" to 70,
        "UHD" to 65,
        "FHD" to 50,
        "1080P" to 50,
        "HD" to 40,
        "720P" to 40,
        "SD" to 20,
        "480P" to 20,
        "360P" to 10,
    )

    fun detectLabel(name: String): String {
        val raw = qualityRegex.find(name)?.value.orEmpty()
        val compact = raw.replace(Regex("[\\s_\\-()]+"), "").uppercase()
        // Only the first match is used, e.g. "Sport (1080p)" gives "1080P", then "FHD". A name
        // with no token gets "Original", which has no priority entry and sorts last.
        return when {
            compact.contains("FULLHD") || compact == "FHD" || compact == "1080P" -> "FHD"
            compact == "UHD" || compact == "4K" -> if (compact == "4K") "4K" else "UHD"
            compact == "8K" -> "8K"
            compact == "HD" || compact == "720P" -> "HD"
            compact == "SD" || compact == "480P" || compact == "360P" -> "SD"
            else -> compact.take(6).ifBlank { "Original" }
        }
    }

    /**
     * Example: "News One [FHD] HEVC" loses "FHD", then "HEVC", then the brackets, and collapses to
     * "News One".
     */
    fun displayName(name: String): String = name
        .replace(qualityRegex, " ")
        .replace(Regex("(?i)\\b(?:h[. ]?26[45]|hevc|avc)\\b"), " ")
        .replace(Regex("[\\[\\]()]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '-', '_', '|')

    fun baseName(name: String): String = displayName(name).lowercase()

    fun sameChannel(first: LiveChannel, second: LiveChannel): Boolean =
        first.categoryId == second.categoryId && baseName(first.name).isNotBlank() && baseName(first.name) == baseName(second.name)

    /**
     * Grouping falls back to the channel id when the base name is blank, which keeps those
     * channels apart.
     */
    fun visibleChannels(channels: List<LiveChannel>): List<LiveChannel> = channels
        .groupBy { channel -> channel.categoryId to baseName(channel.name).ifBlank { channel.id } }
        .values
        .map { group ->
            val preferred = variantsFor(group.first(), group).first().channel
            // The shown entry is the top-ranked variant, marked favorite if any variant in its
            // group is.
            preferred.copy(
                name = displayName(preferred.name).ifBlank { preferred.name },
                isFavorite = group.any(LiveChannel::isFavorite),
            )
        }

    /**
     * Returns null only when every variant, the current one included, is in the failed set.
     */
    fun nextAvailable(current: LiveChannel, channels: List<LiveChannel>, failed: Set<String>): LiveChannel? =
        variantsFor(current, channels).firstOrNull { it.channel.id !in failed }?.channel

    /**
     * Keeps one option per label, preferring the current channel when it has that label; the label
     * order follows the ranking.
     */
    fun menuOptions(current: LiveChannel, channels: List<LiveChannel>): List<LiveResolutionOption> =
        variantsFor(current, channels)
            .groupBy(LiveResolutionOption::label)
            .values
            .map { version -> version.firstOrNull { it.channel.id == current.id } ?: version.first() }

    fun variantsFor(current: LiveChannel, channels: List<LiveChannel>): List<LiveResolutionOption> {
        if (baseName(current.name).isBlank()) return listOf(LiveResolutionOption(detectLabel(current.name), current))
        val seen = mutableSetOf<String>()
        // The sort is stable, so variants with equal priority keep their input order. The fallback
        // keeps the result non-empty when the current channel is absent from the list.
        return channels
            .filter { sameChannel(current, it) && seen.add(it.id) }
            .map { LiveResolutionOption(detectLabel(it.name), it) }
            .sortedByDescending { labelPriority[it.label] ?: 0 }
            .ifEmpty { listOf(LiveResolutionOption(detectLabel(current.name), current)) }
    }
}
