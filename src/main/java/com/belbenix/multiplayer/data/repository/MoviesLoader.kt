/*
 * Loads movies for one category, or all of them when categoryId is null, from the cache within its
 * TTL, then from getVodStreams, then from a cached copy of any age as fallback. The body is parsed
 * leniently, entries that fail to decode are dropped, and the rest are mapped with the favourites
 * and progress passed in. repository supplies the cache, connectivity check and refreshed-key set,
 * while owner supplies credentials, the API and readApi.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.dto.XtreamFlexibleParser
import com.belbenix.multiplayer.data.remote.dto.XtreamVodStreamDto
import com.belbenix.multiplayer.domain.model.Movie
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class MoviesLoader(
    private val repository: CatalogRepository,
    private val key: String,
    private val forceRefresh: Boolean,
    private val owner: CatalogRepository,
    private val favorites: Set<String>,
    private val progress: Map<String, Pair<Long, Long>>,
    private val categoryId: String?,
) : suspend (CoroutineScope) -> List<Movie> {

    override suspend fun invoke(scope: CoroutineScope): List<Movie> {
        val (cacheUser, cachePass) = repository.credentials()
        val activeDns = repository.context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
            .getString("active_dns", "")
        // Cache entries are scoped to the active panel and account
        val scopedKey = "$activeDns|$cacheUser|$cachePass|$key"
        // Offline, the TTL is unlimited, so any cached copy is usable.
        val ttl = if (repository.isOnline()) CatalogRepository.CACHE_TTL_MS else Long.MAX_VALUE
        val cached = repository.fileCache.read(scopedKey, ttl)
        // forceRefresh skips only this read, and a cache entry that decodes to an empty list
        // counts as a miss.
        if (!forceRefresh && cached != null) {
            val cachedMovies = runCatching {
                repository.json.decodeFromString(ListSerializer(Movie.serializer()), cached)
            }.getOrDefault(emptyList())
            if (cachedMovies.isNotEmpty()) return cachedMovies
        }
        // error throws IllegalStateException with the NoInternet message.
        if (!repository.isOnline()) error(AppError.NoInternet.userMessage)

        val result = try {
            val (user, pass) = owner.credentials()
            val body = owner.readApi {
                owner.api.getVodStreams(user, pass, categoryId = categoryId)
            }.trim()
            val json = owner.json
            // Empty or HTML bodies produce no streams instead of a parse error.
            val streams = if (body.isEmpty() || body.startsWith("<")) {
                emptyList()
            } else {
                val movieJson = runCatching { json.parseToJsonElement(body) }.getOrNull()
                when (movieJson) {
                    is JsonArray -> movieJson.mapNotNull {
                        runCatching { json.decodeFromJsonElement(XtreamVodStreamDto.serializer(), it) }.getOrNull()
                    }
                    is JsonObject -> {
                        when {
                            // A login reply without stream-like values, or an EPG object with at
                            // most two keys, means no movies.
                            movieJson.containsKey("user_info") &&
                                movieJson.values.none { it is JsonObject && XtreamFlexibleParser.looksLikeStream(it) } -> emptyList()
                            movieJson.containsKey("epg_listings") && movieJson.size <= 2 -> emptyList()
                            else -> movieJson.values.mapNotNull {
                                runCatching { (it as? JsonObject)?.let { obj -> json.decodeFromJsonElement(XtreamVodStreamDto.serializer(), obj) } }.getOrNull()
                            }
                        }
                    }
                    else -> emptyList()
                }
            }
            XtreamMapper.mapMovies(streams, favorites, progress)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Serve the stale cache when the panel request fails
            repository.fileCache.read(scopedKey, Long.MAX_VALUE)?.let { fallback ->
                val fallbackMovies = runCatching {
                    repository.json.decodeFromString(ListSerializer(Movie.serializer()), fallback)
                }.getOrDefault(emptyList())
                if (fallbackMovies.isNotEmpty()) return fallbackMovies
            }
            // With no usable stale copy, the original failure propagates.
            throw error
        }
        // An empty result is replaced by a non-empty cached copy of any age; otherwise the empty
        // list is recorded and written.
        if (result.isEmpty()) {
            repository.fileCache.read(scopedKey, Long.MAX_VALUE)?.let { fallback ->
                val fallbackMovies = runCatching {
                    repository.json.decodeFromString(ListSerializer(Movie.serializer()), fallback)
                }.getOrDefault(emptyList())
                if (fallbackMovies.isNotEmpty()) return fallbackMovies
            }
        }
        repository.refreshedCatalogKeys += scopedKey
        // A failed cache write is ignored, and the fresh list is still returned.
        runCatching {
            repository.fileCache.write(scopedKey, repository.json.encodeToString(ListSerializer(Movie.serializer()), result))
        }
        return result
    }
}
