/*
 * Extension functions turn loosely typed Xtream JSON values into Kotlin strings, numbers and
 * booleans. Null, JsonNull, unparseable text and unexpected shapes become null, zero or false. The
 * last two apply these rules to user-info fields.
 */
package com.belbenix.multiplayer.data.remote.dto

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** IDs vs `parent_id` can be `"…"` or `…` or JSON `null`; strict `String` breaks parsing. */
fun JsonElement?.asStringId(): String? =
    when {
        this == null || this is JsonNull -> null
        // Blank content or the text "null" in any case means no id, so "null" gives null and 7
        // gives "7".
        this is JsonPrimitive ->
            content.takeIf { it.isNotBlank() && !it.equals("null", true) }
        else -> null
    }

fun JsonElement?.asIntOrZero(): Int =
    when {
        this == null || this is JsonNull -> 0
        // A numeric primitive is read directly; otherwise the string content is parsed. So "12"
        // gives 12, but "12.5" gives 0.
        this is JsonPrimitive -> intOrNull ?: contentOrNull?.toIntOrNull() ?: 0
        else -> 0
    }

/** Same string-or-number rules as [asIntOrZero]. */
fun JsonElement?.asLongOrZero(): Long =
    when {
        this == null || this is JsonNull -> 0L
        this is JsonPrimitive -> longOrNull ?: contentOrNull?.toLongOrNull() ?: 0L
        else -> 0L
    }

/** Handles Xtream `"1"` and `"true"` (strings) and JSON number `1`. */
fun JsonElement?.asBooleanAuth(): Boolean =
    when {
        this == null || this is JsonNull -> false
        this !is JsonPrimitive -> false
        else -> when {
            // Only "1" or "true" (any case) count as true, so "yes" gives false.
            isString -> content.equals("1", true) || content.equals("true", true)
            intOrNull != null -> intOrNull == 1
            else -> false
        }
    }

fun JsonElement?.firstBackdropOrNull(): String? =
    when {
        this == null || this is JsonNull -> null
        // Only the first element is used, and it must be a primitive, or jsonPrimitive throws.
        this is JsonArray -> firstOrNull()?.jsonPrimitive?.contentOrNull
        this is JsonPrimitive -> contentOrNull
        else -> null
    }

fun XtreamUserInfoDto.isAuthenticated(): Boolean = auth.asBooleanAuth()

/**
 * A null status becomes "", and surrounding whitespace is removed.
 */
fun XtreamUserInfoDto.accountStatus(): String = status?.trim().orEmpty()
