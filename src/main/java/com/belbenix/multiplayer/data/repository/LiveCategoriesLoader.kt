/*
 * Loads live TV categories through a file cache whose entries are scoped to the active DNS, the
 * account and the list key. Credentials, the cache, the online check and the prefs come from
 * cacheOwner, while the network call, its credentials and its JSON come from repository. A network
 * body passes through parseCategoryList, which accepts a JSON array or an id-keyed object and
 * returns nothing for HTML, account or EPG replies. XtreamMapper then maps the result, and any
 * non-empty result is written back as a JSON list of Category.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.dto.XtreamCategoryDto
import com.belbenix.multiplayer.data.remote.dto.XtreamFlexibleParser
import com.belbenix.multiplayer.domain.model.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * Cached loader for the live categories.
 *
 * Order:
 * 1. Fresh disk cache, when available and not forced.
 * 2. Network fetch.
 * 3. Stale disk cache fallback, only when the fetch fails or returns empty.
 */
class LiveCategoriesLoader(
    private val cacheOwner: CatalogRepository,
    private val key: String,
    private val forceRefresh: Boolean,
    private val repository: CatalogRepository
) : suspend (CoroutineScope) -> List<Category> {

    override suspend fun invoke(scope: CoroutineScope): List<Category> {
        val (user, pass) = cacheOwner.credentials()
        // The cache key combines the active DNS, the credentials and the list key.
        val activeDns = cacheOwner.context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
            .getString("active_dns", "")
        val cacheKey = "$activeDns|$user|$pass|$key"
        // Offline, a cached entry of any age counts as fresh; online, it must be younger than
        // CACHE_TTL_MS.
        val freshTtl = if (cacheOwner.isOnline()) CatalogRepository.CACHE_TTL_MS else Long.MAX_VALUE
        val cached = cacheOwner.fileCache.read(cacheKey, freshTtl)

        // If the cache text fails to decode or decodes to an empty list, the loader goes on to the
        // network, so the fresh path never serves an empty list.
        if (!forceRefresh && cached != null) {
            val decodedCache = decodeCachedCategories(cacheOwner.json, cached)
            if (decodedCache.isNotEmpty()) return decodedCache
        }

        // Offline with forceRefresh set, or with no usable cache, this throws
        // AppError.NoInternet's message and never reaches the stale fallback below.
        if (!cacheOwner.isOnline()) {
            throw IllegalStateException(AppError.NoInternet.userMessage)
        }

        val remoteResult = try {
            // Credentials are read again here from repository, but the cache key still comes from
            // cacheOwner's credentials.
            val (remoteUser, remotePass) = repository.credentials()
            val body = repository.readApi { repository.api.getLiveCategories(remoteUser, remotePass) }
            XtreamMapper.mapCategories(parseCategoryList(repository.json, body))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A TTL of Long.MAX_VALUE accepts a cached entry of any age. If no entry decodes to a
            // non-empty list, the original error propagates.
            val stale = cacheOwner.fileCache.read(cacheKey, Long.MAX_VALUE)
                ?.let { decodeCachedCategories(cacheOwner.json, it) }
                .orEmpty()
            if (stale.isNotEmpty()) return stale
            throw error
        }

        // An empty remote list, such as one parsed from an HTML reply, gives way to a non-empty
        // stale copy. When there is none, the empty list is cached and returned.
        if (remoteResult.isEmpty()) {
            val stale = cacheOwner.fileCache.read(cacheKey, Long.MAX_VALUE)
                ?.let { decodeCachedCategories(cacheOwner.json, it) }
                .orEmpty()
            if (stale.isNotEmpty()) return stale
        }

        // The key is recorded as refreshed from the network before the write is tried, so it is
        // recorded even if the write fails.
        cacheOwner.refreshedCatalogKeys.add(cacheKey)
        // A failed cache write is swallowed, so a good network result is still returned.
        runCatching {
            cacheOwner.fileCache.write(
                cacheKey,
                cacheOwner.json.encodeToString(ListSerializer(Category.serializer()), remoteResult)
            )
        }
        return remoteResult
    }
}

/**
 * Text that is corrupt or does not match the Category schema yields an empty list, which the
 * loader treats as no cache.
 */
private fun decodeCachedCategories(json: Json, text: String): List<Category> {
    return runCatching {
        json.decodeFromString(ListSerializer(Category.serializer()), text)
    }.getOrDefault(emptyList())
}

private fun parseCategoryList(json: Json, body: String): List<XtreamCategoryDto> {
    val text = body.trim()
    // An empty body, or one starting with "<" such as an HTML error page, yields no categories.
    if (text.isEmpty() || text.startsWith("<")) return emptyList()
    val element = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return emptyList()

    return when (element) {
        is JsonArray -> element.mapNotNull { item -> decodeCategory(json, item) }
        is JsonObject -> {
            // An object that has user_info and no stream-like value is treated as an account
            // reply, not as a category map.
            if (element.containsKey("user_info") && element.values.none { value ->
                    value is JsonObject && XtreamFlexibleParser.looksLikeStream(value)
                }
            ) {
                return emptyList()
            }
            // An object with epg_listings and at most two keys is treated as an EPG reply.
            if (element.containsKey("epg_listings") && element.size <= 2) {
                return emptyList()
            }
            // Otherwise the object is read as id-keyed: each object value is decoded, and values
            // that are not objects are skipped.
            element.values.mapNotNull { value ->
                (value as? JsonObject)?.let { decodeCategory(json, it) }
            }
        }
        else -> emptyList()
    }
}

/**
 * Returns null when decoding fails, so a malformed entry drops only itself.
 */
private fun decodeCategory(json: Json, element: JsonElement): XtreamCategoryDto? {
    return runCatching {
        json.decodeFromJsonElement(XtreamCategoryDto.serializer(), element)
    }.getOrNull()
}
