/*
 * Loads the VOD category list through a file cache keyed by active DNS, credentials and key, and
 * refreshes it through VodCategoriesCall when the entry is missing, stale, empty or forceRefresh
 * is set. Fetched text goes through parseCategoryDtos and then XtreamMapper, and a failed or empty
 * fetch falls back to a cached copy of any age. decodeCategories and readCachedCategories turn
 * corrupt or empty entries into an empty list, so only a non-empty cached list is served.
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Category list read through the file cache, refreshed from the panel API when stale or forced. */
class MovieCategoriesLoader(
    private val cacheRepository: CatalogRepository,
    private val key: String,
    private val forceRefresh: Boolean,
    private val repository: CatalogRepository,
) : suspend (CoroutineScope) -> List<Category> {

    override suspend fun invoke(scope: CoroutineScope): List<Category> {
        val (username, password) = cacheRepository.credentials()
        val activeDns = cacheRepository.context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
            .getString("active_dns", "")
        // The key joins DNS, user, password and key with '|', and a missing active_dns gives an
        // empty first segment, so switching panel or account looks up a different entry.
        val cacheKey = "$activeDns|$username|$password|$key"
        // Offline, any cached entry is accepted whatever its age, since no refresh is possible.
        val ttl = if (cacheRepository.isOnline()) CatalogRepository.CACHE_TTL_MS else Long.MAX_VALUE
        val cached = cacheRepository.fileCache.read(cacheKey, ttl)
        if (!forceRefresh && cached != null) {
            val cachedList = cacheRepository.decodeCategories(cached)
            if (cachedList.isNotEmpty()) return cachedList
        }
        // Offline with no usable cache, or offline with forceRefresh set, fails here with the
        // NoInternet message.
        if (!cacheRepository.isOnline()) throw IllegalStateException(AppError.NoInternet.userMessage)
        val result = try {
            val (apiUsername, apiPassword) = repository.credentials()
            val body = repository.readApi(
                VodCategoriesCall(repository, apiUsername, apiPassword),
            )
            XtreamMapper.mapCategories(parseCategoryDtos(body, repository.json))
        } catch (exception: Exception) {
            // Cancellation is rethrown so a cancelled coroutine is not answered with a stale cache
            // result.
            if (exception is CancellationException) throw exception
            val stale = cacheRepository.readCachedCategories(cacheKey, maxAgeMs = Long.MAX_VALUE)
            if (stale.isNotEmpty()) return stale else throw exception
        }
        // An empty fetch with no non-empty cached copy still falls through and writes an empty
        // list, which later reads treat as no cache.
        if (result.isEmpty()) {
            val stale = cacheRepository.readCachedCategories(cacheKey, maxAgeMs = Long.MAX_VALUE)
            if (stale.isNotEmpty()) return stale
        }
        cacheRepository.refreshedCatalogKeys += cacheKey
        cacheRepository.fileCache.runCatching {
            write(cacheKey, cacheRepository.json.encodeToString(ListSerializer(Category.serializer()), result))
        }
        return result
    }
}

private fun CatalogRepository.readCachedCategories(key: String, maxAgeMs: Long): List<Category> =
    fileCache.read(key, maxAgeMs)?.let { decodeCategories(it) }?.takeIf { it.isNotEmpty() }.orEmpty()

private fun CatalogRepository.decodeCategories(raw: String): List<Category> =
    runCatching {
        json.decodeFromString(ListSerializer(Category.serializer()), raw)
    }.getOrDefault(emptyList())

private fun parseCategoryDtos(body: String, json: Json): List<XtreamCategoryDto> {
    val trimmed = body.trim()
    // An empty body, or one starting with '<' as an HTML page does, yields no categories without
    // trying to parse.
    if (trimmed.isEmpty() || trimmed.startsWith("<")) return emptyList()
    val root = runCatching { json.parseToJsonElement(trimmed) }.getOrNull() ?: return emptyList()
    fun decode(element: JsonElement) =
        runCatching { json.decodeFromJsonElement(XtreamCategoryDto.serializer(), element) }.getOrNull()
    return when (root) {
        is JsonArray -> root.mapNotNull(::decode)
        is JsonObject -> {
            // An object holding user_info and no stream-like value is treated as a login reply,
            // not as a category map.
            if (root.containsKey("user_info") &&
                root.values.none { it is JsonObject && XtreamFlexibleParser.looksLikeStream(it) }
            ) {
                return emptyList()
            }
            // An object with epg_listings and at most one other key is an EPG reply.
            if ("epg_listings" in root && root.size <= 2) return emptyList()
            // Otherwise the object is read as categories keyed by id, with each object value
            // decoded on its own: {"1":{...},"2":{...}} gives two DTOs, and non-objects or
            // undecodable values are dropped.
            root.values.mapNotNull { if (it is JsonObject) decode(it) else null }
        }
        else -> emptyList()
    }
}
