/*
 * Picks the live channel whose name best fits a free-text query. findBestMatch normalizes the
 * query, widens it into a set of spellings through expandQuery and the alias table, and scores
 * each channel name against the whole set with scoreMatch. Channels under MIN_SCORE are dropped.
 * Ties go to the higher resolution tier in the raw name, then to the shorter normalized name. Both
 * query and channel names pass through normalize, so accents, "+" and punctuation compare equal.
 */
package com.belbenix.multiplayer.core.live

import com.belbenix.multiplayer.domain.model.LiveChannel
import java.text.Normalizer

object ChannelNameMatcher {

    /**
     * Each key is a canonical name and its list holds spellings treated as the same channel. When
     * any variant fits the query, the key and every variant join the query set.
     */
    private val aliases: Map<String, List<String>> = mapOf(
        "disney+" to listOf("disney+", "disney plus", "disney", "disneyplus"),
        "disney" to listOf("disney+", "disney plus", "disney", "disneyplus"),
        "sportv" to listOf("sportv", "spor tv", "sport tv"),
        "sportv 2" to listOf("sportv 2", "sportv2", "spor tv 2"),
        "sportv 3" to listOf("sportv 3", "sportv3"),
        "premiere fc" to listOf("premiere fc", "premiere", "premierefc", "premieres"),
        "premiere" to listOf("premiere", "premiere fc", "premierefc"),
        "ppv onefootball" to listOf("ppv onefootball", "onefootball", "one football", "ppv one football"),
        "onefootball" to listOf("onefootball", "one football", "ppv onefootball"),
        "bandsports" to listOf("bandsports", "band sports", "bandsport"),
        "canal goat" to listOf("canal goat", "goat", "goat fc"),
        "xsports" to listOf("xsports", "x sports"),
        "espn 4" to listOf("espn 4", "espn4", "espn"),
        "nsports" to listOf("nsports", "n sports"),
        "fanatiz" to listOf("fanatiz")
    )

    /**
     * A bare substring hit scores 55, so it never qualifies on its own.
     */
    private const val MIN_SCORE = 70

    fun normalize(value: String): String {
        // NFD splits an accented letter into its base letter plus a combining mark, and removing
        // \p{Mn} keeps only the base letter.
        val ascii = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
        // "+" becomes " plus " before the non-alphanumeric pass removes it, so "disney+" ends as
        // "disney plus".
        return LiveResolutionHelper.baseName(ascii)
            .lowercase()
            .replace("+", " plus ")
            .replace("[^a-z0-9]+".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    fun findBestMatch(query: String, channels: List<LiveChannel>): LiveChannel? {
        val normalizedQuery = normalize(query)
        // A blank query would prefix-match every name, so it yields nothing.
        if (normalizedQuery.isBlank() || channels.isEmpty()) return null

        val expandedQueries = expandQuery(normalizedQuery)

        // Orders by match score, then quality tier, then shortest normalized name, and keeps the
        // first channel.
        return channels
            .mapNotNull { channel ->
                val score = scoreMatch(expandedQueries, normalize(channel.name), channel.name)
                if (score < MIN_SCORE) null else channel to score
            }
            .sortedWith(
                compareByDescending<Pair<LiveChannel, Int>> { it.second }
                    .thenByDescending { qualityScore(it.first.name) }
                    .thenBy { normalize(it.first.name).length }
            )
            .firstOrNull()
            ?.first
    }

    private fun expandQuery(normalizedQuery: String): Set<String> {
        val queries = linkedSetOf(normalizedQuery)
        aliases[normalizedQuery]?.let { queries.addAll(it) }
        aliases.forEach { (canonical, variants) ->
            if (variants.any { it == normalizedQuery || normalizedQuery.startsWith(it) && normalizedQuery.removePrefix(it).trim().firstOrNull()?.isDigit() != true || it.startsWith(normalizedQuery) }) {
                queries.add(canonical)
                queries.addAll(variants)
            }
        }
        return queries
    }

    private fun scoreMatch(queries: Set<String>, normalizedChannel: String, rawChannelName: String): Int {
        var best = 0
        for (query in queries) {
            if (query.isBlank()) continue
            // Exact name 100, whole-word prefix 92, whole word anywhere 80, raw substring of at
            // least four characters 55.
            val score = when {
                normalizedChannel == query -> 100
                normalizedChannel.startsWith("$query ") || normalizedChannel.startsWith(query)
                    && (normalizedChannel.length == query.length || normalizedChannel[query.length].isLetterOrDigit().not()) -> 92
                normalizedChannel.contains(Regex("(^| )" + Regex.escape(query) + "( |$)")) -> 80
                normalizedChannel.contains(query) && query.length >= 4 -> 55
                else -> 0
            }
            best = maxOf(best, score)
        }

        // Weak matches on names with many more words than any query key lose a little.
        if (best in 50..79) {
            val channelTokenCount = normalizedChannel.split(" ").size
            val queryTokenCount = queries.maxOf { it.split(" ").size }
            if (channelTokenCount > queryTokenCount + 2) {
                best -= 10
            }
        }

        // A plain "sportv" query should not land on the numbered sportv channels.
        val bestQuery = queries.minByOrNull { it.length } ?: return best
        if (bestQuery == "sportv" && normalizedChannel.contains(Regex("sportv\\s*[2-9]"))) {
            best -= 40
        }

        val upper = rawChannelName.uppercase()
        // Pay-per-view names lose 8 unless some query variant itself mentions ppv.
        if (upper.contains("PPV") && queries.none { it.contains("ppv") }) {
            best -= 8
        }

        return best
    }

    /**
     * Checks run from highest tier down, so "UHD" returns 4 and "FHD" returns 3 before the plain
     * "HD" test can match them.
     */
    private fun qualityScore(name: String): Int {
        val upper = name.uppercase()
        return when {
            upper.contains("4K") || upper.contains("UHD") -> 4
            upper.contains("FHD") || upper.contains("1080") -> 3
            upper.contains("HD") || upper.contains("720") -> 2
            upper.contains("SD") -> 1
            else -> 0
        }
    }
}
