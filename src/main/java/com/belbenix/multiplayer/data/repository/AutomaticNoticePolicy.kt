/*
 * Returns the first priority or fullscreen message that is pending or delivered, has a nonblank
 * body and is not flagged as welcome, otherwise null.
 */
package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

fun automaticNotice(messages: List<JsonObject>): JsonObject? = messages.firstOrNull { notice ->
    notice.text("delivery_type") in setOf("priority", "fullscreen") &&
        notice.text("status") in setOf("pending", "delivered") &&
        notice.text("body").isNotBlank() &&
        !notice.flag("is_welcome")
}
