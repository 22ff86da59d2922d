/*
 * Loads series for one category, or all of them when categoryId is null, from a file cache or from
 * getSeries, with the same fallback rules as the movie loader. repository owns the cache,
 * connectivity check and refreshedCatalogKeys, while outerRepository supplies credentials, the API
 * and JSON for the request. Favourite ids are applied by XtreamMapper.mapSeries before the list is
 * cached.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.dto.XtreamFlexibleParser
import com.belbenix.multiplayer.data.remote.dto.XtreamSeriesDto
import com.belbenix.multiplayer.domain.model.SeriesItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer

internal class SeriesLoader(
    private val repository: CatalogRepository,
    private val key: String,
    private val forceRefresh: Boolean,
    private val outerRepository: CatalogRepository,
    private val favoriteIds: Set<String>,
    private val categoryId: String?,
) : suspend (CoroutineScope) -> List<SeriesItem> {
    override suspend fun invoke(scope: CoroutineScope): List<SeriesItem> {
        val (user, pass) = repository.credentials()
        // The key is active DNS, user, password and key joined with '|', with an empty DNS segment
        // when none is stored.
        val cacheKey = repository.context.getSharedPreferences("panel_runtime", android.content.Context.MODE_PRIVATE).getString("active_dns", "") + "|" + user + "|" + pass + "|" + key
        // The TTL is CACHE_TTL_MS online and unlimited offline.
        val cached = repository.fileCache.read(cacheKey, if (repository.isOnline()) CatalogRepository.CACHE_TTL_MS else Long.MAX_VALUE)
        if (!forceRefresh && cached != null) {
            val decoded = decodeCachedSeries(cached)
            if (decoded.isNotEmpty()) return decoded
        }
        // Offline with no usable cache, or offline with forceRefresh set, fails with the
        // NoInternet message.
        if (!repository.isOnline()) throw IllegalStateException(AppError.NoInternet.userMessage)
        val fetched = try {
            val (apiUser, apiPass) = outerRepository.credentials()
            val raw = outerRepository.readApi {
                outerRepository.api.getSeries(apiUser, apiPass, categoryId = categoryId)
            }.trim()
            val dtos: List<XtreamSeriesDto> = when {
                // Empty or HTML bodies, unparseable text and scalar JSON all yield no DTOs instead
                // of an exception.
                raw.isEmpty() || raw.startsWith("<") -> emptyList()
                else -> when (val el = runCatching { outerRepository.json.parseToJsonElement(raw) }.getOrNull()) {
                    null -> emptyList()
                    is kotlinx.serialization.json.JsonArray -> el.mapNotNull { element ->
                        runCatching { outerRepository.json.decodeFromJsonElement(XtreamSeriesDto.serializer(), element) }.getOrNull()
                    }
                    is kotlinx.serialization.json.JsonObject -> when {
                        // Login and EPG payloads are objects that hold no series entries.
                        el.containsKey("user_info") && el.values.none { it is kotlinx.serialization.json.JsonObject && XtreamFlexibleParser.looksLikeStream(it) } -> emptyList()
                        el.containsKey("epg_listings") && el.size <= 2 -> emptyList()
                        else -> el.values.mapNotNull { element ->
                            if (element is kotlinx.serialization.json.JsonObject) runCatching {
                                // In object form each object value is one series keyed by id, and
                                // values that fail to decode are skipped.
                                outerRepository.json.decodeFromJsonElement(XtreamSeriesDto.serializer(), element)
                            }.getOrNull() else null
                        }
                    }
                    else -> emptyList()
                }
            }
            XtreamMapper.mapSeries(dtos, favoriteIds)
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            // Cancellation is caught before the generic handler so it is rethrown rather than
            // answered from the cache.
            throw cancellation
        } catch (error: Exception) {
            // A cached copy of any age replaces the failure when it decodes to a non-empty list;
            // otherwise the error propagates.
            val stale = repository.fileCache.read(cacheKey, Long.MAX_VALUE)?.let(::decodeCachedSeries)
            if (!stale.isNullOrEmpty()) return stale
            throw error
        }
        // On an empty fetch a non-empty cached copy wins; otherwise the empty list is recorded and
        // written, and later reads treat it as a miss.
        if (fetched.isEmpty()) {
            val stale = repository.fileCache.read(cacheKey, Long.MAX_VALUE)?.let(::decodeCachedSeries)
            if (!stale.isNullOrEmpty()) return stale
        }
        repository.refreshedCatalogKeys.add(cacheKey)
        runCatching { repository.fileCache.write(cacheKey, repository.json.encodeToString(ListSerializer(SeriesItem.serializer()), fetched)) }
        return fetched
    }

    /**
     * Corrupt or incompatible cache text decodes to an empty list instead of throwing.
     */
    private fun decodeCachedSeries(raw: String): List<SeriesItem> = runCatching { repository.json.decodeFromString(ListSerializer(SeriesItem.serializer()), raw) }.getOrDefault(emptyList())

}
