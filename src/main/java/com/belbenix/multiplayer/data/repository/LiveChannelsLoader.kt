/*
 * Loads live channels for one category key, cache first. Unless forceRefresh is set, a fresh
 * file-cache entry scoped to the DNS, the account and the key is returned. Otherwise the streams
 * endpoint is called through LiveStreamsCall and readApi, the body is decoded tolerantly, and the
 * result is mapped with the favourite ids. A failed or empty fetch falls back to a non-empty
 * cached copy of any age. A successful result is recorded in refreshedCatalogKeys and written
 * back. The repository supplies the cache, the context and the online check, and ownerRepository
 * supplies the API, the JSON and fresh credentials.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.dto.XtreamFlexibleParser
import com.belbenix.multiplayer.data.remote.dto.XtreamLiveStreamDto
import com.belbenix.multiplayer.domain.model.LiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

class LiveChannelsLoader(
    private val repository: CatalogRepository,
    private val key: String,
    private val forceRefresh: Boolean,
    private val ownerRepository: CatalogRepository,
    private val favoriteIds: Set<String>,
    private val categoryId: String?,
) : suspend (CoroutineScope) -> List<LiveChannel> {
    override suspend fun invoke(scope: CoroutineScope): List<LiveChannel> {
        val creds = repository.credentials()
        val runtimePrefs = repository.context.getSharedPreferences("panel_runtime", android.content.Context.MODE_PRIVATE)
        // Cache entries are scoped to the active server and account
        val scopedKey = "${runtimePrefs.getString("active_dns", "")}|${creds.first}|${creds.second}|$key"
        // Online, an entry must be younger than CACHE_TTL_MS; offline, Long.MAX_VALUE accepts any
        // age.
        val cachedRaw = repository.fileCache.read(
            scopedKey,
            if (repository.isOnline()) CatalogRepository.CACHE_TTL_MS else Long.MAX_VALUE,
        )
        // A cache that fails to decode or is empty is not served; the load goes on to the network.
        if (!forceRefresh && cachedRaw != null) {
            val cached = runCatching {
                repository.json.decodeFromString(ListSerializer(LiveChannel.serializer()), cachedRaw)
            }.getOrDefault(emptyList())
            if (cached.isNotEmpty()) return cached
        }
        // Offline with forceRefresh set, or with no usable cache, the load fails with
        // AppError.NoInternet's message before any stale fallback.
        if (!repository.isOnline()) throw IllegalStateException(AppError.NoInternet.userMessage)
        val mapped = try {
            val freshCreds = ownerRepository.credentials()
            val body = ownerRepository.readApi(
                LiveStreamsCall(
                    ownerRepository,
                    freshCreds.first,
                    freshCreds.second,
                    categoryId,
                ),
            )
            val dtos = decodeLiveStreams(ownerRepository.json, body)
            XtreamMapper.mapLiveChannels(dtos, favoriteIds)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled load does not fall back to the cache.
            throw error
        } catch (error: Exception) {
            // Any other error returns a non-empty cached list of any age, or rethrows the original
            // error if there is none.
            return readCachedChannels(scopedKey)?.takeIf { it.isNotEmpty() } ?: throw error
        }
        // An empty mapping, such as one from an HTML or account-only reply, prefers a non-empty
        // stale copy. When there is none, the empty list is cached and returned.
        if (mapped.isEmpty()) {
            readCachedChannels(scopedKey)?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // The scoped key is marked as refreshed from the network before the write is tried.
        repository.refreshedCatalogKeys.add(scopedKey)
        // A failed cache write is ignored so that the fetched channels are still returned.
        runCatching {
            repository.fileCache.write(
                scopedKey,
                repository.json.encodeToString(ListSerializer(LiveChannel.serializer()), mapped),
            )
        }
        return mapped
    }

    // Accepts either a JSON array or an object keyed by stream; HTML and account-only responses yield nothing
    private fun decodeLiveStreams(json: Json, body: String): List<XtreamLiveStreamDto> {
        val trimmed = body.trim()
        // An empty body, or one starting with "<" such as an HTML page, yields no streams.
        if (trimmed.isEmpty() || trimmed.startsWith("<")) return emptyList()
        val element: JsonElement = runCatching { json.parseToJsonElement(trimmed) }.getOrNull()
            ?: return emptyList()
        return when (element) {
            is JsonArray -> element.mapNotNull {
                // A malformed entry decodes to null and drops only itself.
                runCatching { json.decodeFromJsonElement(XtreamLiveStreamDto.serializer(), it) }.getOrNull()
            }
            is JsonObject -> when {
                // An object with user_info and no stream-like value is treated as an account
                // reply, not as a stream map.
                element.containsKey("user_info") &&
                    element.values.none { it is JsonObject && XtreamFlexibleParser.looksLikeStream(it) } -> emptyList()
                // An object with epg_listings and at most two keys is treated as an EPG reply.
                element.containsKey("epg_listings") && element.size <= 2 -> emptyList()
                else -> element.values.mapNotNull {
                    // Values of an id-keyed object that are not objects are skipped.
                    if (it is JsonObject) {
                        runCatching { json.decodeFromJsonElement(XtreamLiveStreamDto.serializer(), it) }.getOrNull()
                    } else {
                        null
                    }
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Reads the cache at any age. Null means no entry, and an empty list means an entry that
     * failed to decode or held no channels.
     */
    private fun readCachedChannels(scopedKey: String): List<LiveChannel>? {
        val raw = repository.fileCache.read(scopedKey, Long.MAX_VALUE) ?: return null
        return runCatching {
            repository.json.decodeFromString(ListSerializer(LiveChannel.serializer()), raw)
        }.getOrDefault(emptyList())
    }

}
