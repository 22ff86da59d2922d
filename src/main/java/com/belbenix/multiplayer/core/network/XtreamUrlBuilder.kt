/*
 * Produces playback URLs for live, movie and series content. resolvePlaybackUrl returns a direct
 * http or https source when one is supplied. Otherwise it picks the path segment by content type,
 * and buildPathUrl joins the active server base, the URL-encoded credentials, the trimmed id and a
 * checked extension. Building throws when ActiveServer holds no server.
 */
package com.belbenix.multiplayer.core.network

import com.belbenix.multiplayer.domain.model.ContentType
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Builds Xtream path-style stream URLs under the active dynamic DNS.
 *
 * Format: {activeBase}/{live|movie|series}/{username}/{password}/{streamId}.{ext}
 */
object XtreamUrlBuilder {

    fun buildLiveStreamUrl(
        username: String,
        password: String,
        streamId: String,
        extension: String?
    ): String {
        // Live streams often carry no extension; Xtream serves them as MPEG-TS.
        val ext = sanitizeExtension(extension) ?: "ts"
        return buildPathUrl("live", username, password, streamId, ext)
    }

    fun buildMovieStreamUrl(
        username: String,
        password: String,
        streamId: String,
        extension: String?
    ): String {
        val ext = sanitizeExtension(extension) ?: ""
        return buildPathUrl("movie", username, password, streamId, ext)
    }

    fun buildEpisodeStreamUrl(
        username: String,
        password: String,
        episodeId: String,
        extension: String?
    ): String {
        val ext = sanitizeExtension(extension) ?: ""
        return buildPathUrl("series", username, password, episodeId, ext)
    }

    /**
     * Resolves a playable URL. Prefers API direct sources; otherwise builds from active DNS.
     */
    fun resolvePlaybackUrl(
        username: String,
        password: String,
        contentId: String,
        contentType: ContentType,
        extension: String?,
        directSource: String?
    ): String {
        // Trimming first means a source padded with spaces still counts as direct. Null, blank or
        // non-http values fall through to path building.
        val direct = directSource?.trim().orEmpty()
        if (direct.startsWith("http://", ignoreCase = true) ||
            direct.startsWith("https://", ignoreCase = true)
        ) {
            return direct
        }

        return when (contentType) {
            ContentType.LIVE -> buildLiveStreamUrl(username, password, contentId, extension)
            ContentType.MOVIE -> buildMovieStreamUrl(username, password, contentId, extension)
            // Series and episodes share the series path segment.
            ContentType.SERIES, ContentType.EPISODE ->
                buildEpisodeStreamUrl(username, password, contentId, extension)
        }
    }

    private fun buildPathUrl(
        type: String,
        username: String,
        password: String,
        streamId: String,
        extension: String
    ): String {
        val base = ActiveServer.baseUrl
        if (base.isBlank()) {
            // Without this check the result would begin with /live/ or similar and have no host.
            throw IllegalStateException("Nenhuma DNS ativa selecionada.")
        }

        val encodedUsername = encode(username)
        val encodedPassword = encode(password)

        return "$base/$type/$encodedUsername/$encodedPassword/${streamId.trim()}.$extension"
    }

    /**
     * URLEncoder applies form encoding, which turns spaces into +, so they are rewritten as %20
     * for a path segment. A literal + is already %2B at this point. Example: a b+c encodes to
     * a+b%2Bc, then a%20b%2Bc.
     */
    private fun encode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
    }

    /**
     * Strips whitespace and one leading dot, then rejects blank values or any with a
     * non-alphanumeric character. For example, .MP4 yields MP4, while tar.gz yields null so the
     * caller's fallback applies.
     */
    private fun sanitizeExtension(extension: String?): String? {
        val ext = extension?.trim()?.removePrefix(".") ?: return null
        if (ext.isBlank() || ext.any { !it.isLetterOrDigit() }) return null
        return ext
    }
}
