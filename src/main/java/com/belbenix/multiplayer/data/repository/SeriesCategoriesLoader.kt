/*
 * Loads the series category list through a file cache scoped to active DNS, credentials and key.
 * It refreshes from getSeriesCategories when the entry is missing, stale, unreadable or empty, or
 * when forceRefresh is set. A fetch failure or an empty result falls back to a cached copy of any
 * age, and the error is rethrown only when no non-empty copy exists. repository owns the cache,
 * connectivity check and refreshedCatalogKeys, while apiRepository supplies credentials, the API
 * and JSON for the request.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.dto.XtreamCategoryDto
import com.belbenix.multiplayer.data.remote.dto.XtreamFlexibleParser
import com.belbenix.multiplayer.domain.model.Category
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class SeriesCategoriesLoader(
    private val repository: CatalogRepository,
    private val key: String,
    private val forceRefresh: Boolean,
    private val apiRepository: CatalogRepository,
) : suspend (CoroutineScope) -> List<Category> {

    override suspend fun invoke(scope: CoroutineScope): List<Category> {
        val (user, pass) = repository.credentials()
        // Cache entry is scoped to the active DNS, the credentials and the list key.
        val cacheKey = repository.context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
            .getString("active_dns", "") + "|" + user + "|" + pass + "|" + key
        // The TTL applies only online; offline, any cached entry is accepted, however old.
        val ttl = if (repository.isOnline()) CatalogRepository.CACHE_TTL_MS else Long.MAX_VALUE
        val cached = repository.fileCache.read(cacheKey, ttl)
        if (!forceRefresh && cached != null) {
            val fromCache = runCatching {
                repository.json.decodeFromString(ListSerializer(Category.serializer()), cached)
            }.getOrElse { emptyList() }
            // A cached empty list counts as a miss, so an earlier empty fetch that was written to
            // the cache triggers a new request.
            if (fromCache.isNotEmpty()) return fromCache
        }
        // Offline with no usable cache, or offline with forceRefresh set, fails with the
        // NoInternet message.
        if (!repository.isOnline()) throw IllegalStateException(AppError.NoInternet.userMessage)
        val mapped = try {
            val (apiUser, apiPass) = apiRepository.credentials()
            val raw = apiRepository.readApi { apiRepository.api.getSeriesCategories(apiUser, apiPass) }
            val json = apiRepository.json
            val trimmed = raw.trim()
            val dtos: List<XtreamCategoryDto> = if (trimmed.isEmpty() || trimmed.startsWith("<")) {
                // Empty body or HTML error page.
                emptyList()
            } else {
                // Unparseable JSON gives null and so an empty list rather than an exception.
                when (val element = runCatching { json.parseToJsonElement(trimmed) }.getOrNull()) {
                    null -> emptyList()
                    is JsonArray -> element.mapNotNull { item ->
                        runCatching { json.decodeFromJsonElement<XtreamCategoryDto>(item) }.getOrNull()
                    }
                    is JsonObject -> if (element.containsKey("user_info") &&
                        element.values.none { it is JsonObject && XtreamFlexibleParser.looksLikeStream(it) }
                    ) {
                        // Login response instead of a category list.
                        emptyList()
                    } else if (element.containsKey("epg_listings") && element.size <= 2) {
                        // This is an EPG reply: epg_listings with at most one other key.
                        emptyList()
                    } else {
                        // In object form categories are keyed by id, and each object value is
                        // decoded on its own: {"5":{...},"x":1} yields at most one DTO.
                        element.values.mapNotNull { item ->
                            if (item is JsonObject) {
                                runCatching { json.decodeFromJsonElement<XtreamCategoryDto>(item) }.getOrNull()
                            } else {
                                null
                            }
                        }
                    }
                    is JsonNull -> emptyList()
                    else -> emptyList()
                }
            }
            XtreamMapper.mapCategories(dtos)
        } catch (e: CancellationException) {
            // Cancellation passes through untouched, so the coroutine stops instead of serving the
            // cache.
            throw e
        } catch (e: Exception) {
            // Fall back to any stale cached copy before failing.
            val stale = repository.fileCache.read(cacheKey, Long.MAX_VALUE)?.let {
                runCatching {
                    repository.json.decodeFromString(ListSerializer(Category.serializer()), it)
                }.getOrElse { emptyList() }
            }
            if (stale.isNullOrEmpty()) throw e
            return stale
        }
        // An empty fetch prefers any non-empty cached copy, and only without one is the empty list
        // recorded and written.
        if (mapped.isEmpty()) {
            val fallback = repository.fileCache.read(cacheKey, Long.MAX_VALUE)?.let {
                runCatching {
                    repository.json.decodeFromString(ListSerializer(Category.serializer()), it)
                }.getOrElse { emptyList() }
            }
            if (!fallback.isNullOrEmpty()) return fallback
        }
        repository.refreshedCatalogKeys.add(cacheKey)
        // Cache write errors are swallowed, and the mapped list is returned either way.
        runCatching {
            repository.fileCache.write(
                cacheKey,
                repository.json.encodeToString(ListSerializer(Category.serializer()), mapped),
            )
        }
        return mapped
    }
}
