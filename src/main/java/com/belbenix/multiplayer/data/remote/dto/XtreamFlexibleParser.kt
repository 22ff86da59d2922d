package com.belbenix.multiplayer.data.remote.dto

import android.util.Base64
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

object XtreamFlexibleParser {

    /** Parse a JSON array or an object of entries into a list; blank, HTML or unparsable bodies give an empty list. */
    inline fun <reified T> parseList(json: Json, rawBody: String): List<T> {
        val s = rawBody.trim()
        // A leading "<" marks an HTML error page, which is never parsed as JSON.
        if (s.isEmpty() || s.startsWith("<")) return emptyList()
        val element = runCatching {
            json.parseToJsonElement(s)
        }.getOrNull() ?: return emptyList()
        return when (element) {
            is JsonArray -> element.mapNotNull { item ->
                runCatching {
                    // Each item decodes on its own, so one malformed entry is dropped without
                    // losing the rest.
                    json.decodeFromJsonElement(json.serializersModule.serializer<T>(), item)
                }.getOrNull()
            }
            is JsonObject -> {
                // A "user_info" object only counts when it also holds stream-like entries.
                if (element.containsKey("user_info")) {
                    // With "user_info" present, at least one object value must have a stream key,
                    // otherwise the body is treated as account info and yields nothing.
                    val nested = element.values.firstOrNull { v ->
                        v is JsonObject && looksLikeStream(v)
                    }
                    if (nested == null) return emptyList()
                }
                // EPG listing root: skip ({ "epg_listings": [...] }); it is not parsed as streams.
                if (element.containsKey("epg_listings") && element.size <= 2) {
                    return emptyList()
                }
                // Object roots are treated as maps keyed by id; only object values are decoded and
                // scalars are skipped.
                element.values.mapNotNull { v ->
                    when (v) {
                        is JsonObject -> runCatching {
                            json.decodeFromJsonElement(json.serializersModule.serializer<T>(), v)
                        }.getOrNull()
                        else -> null
                    }
                }
            }
            is JsonNull -> emptyList()
            else -> emptyList()
        }
    }

    /** Overload for raw JsonElement when body is already parsed. */
    inline fun <reified T> parseList(json: Json, element: JsonElement): List<T> {
        // Same rules as the string overload, minus the blank and HTML checks.
        return when (element) {
            is JsonArray -> element.mapNotNull { item ->
                runCatching {
                    json.decodeFromJsonElement(json.serializersModule.serializer<T>(), item)
                }.getOrNull()
            }
            is JsonObject -> {
                if (element.containsKey("user_info")) {
                    val nested = element.values.firstOrNull { v ->
                        v is JsonObject && looksLikeStream(v)
                    }
                    if (nested == null) return emptyList()
                }
                if (element.containsKey("epg_listings") && element.size <= 2) {
                    return emptyList()
                }
                element.values.mapNotNull { v ->
                    when (v) {
                        is JsonObject -> runCatching {
                            json.decodeFromJsonElement(json.serializersModule.serializer<T>(), v)
                        }.getOrNull()
                        else -> null
                    }
                }
            }
            is JsonNull -> emptyList()
            else -> emptyList()
        }
    }

    /**
     * One matching key is enough, so a category object also passes.
     */
    fun looksLikeStream(obj: JsonObject): Boolean =
        obj.containsKey("stream_id") || obj.containsKey("series_id") ||
            obj.containsKey("name") || obj.containsKey("category_id")

    fun decodeMaybeBase64(value: String?): String {
        if (value.isNullOrBlank()) return ""
        val t = value.trim()
        return runCatching {
            val decoded = Base64.decode(t, Base64.DEFAULT)
            val asUtf8 = String(decoded, StandardCharsets.UTF_8).trim()
            // A blank result, any control character below tab or bytes that are not UTF-8 (decoded
            // as U+FFFD) mean the input was not Base64 text, so the trimmed original is returned;
            // decode errors also return it.
            if (asUtf8.isBlank() || asUtf8.any { it.code < 0x09 || it == '\uFFFD' }) t else asUtf8
        }.getOrDefault(t)
    }
}
