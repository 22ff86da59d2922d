/*
 * Filters the messages array down to known delivery types, pending or delivered status, and a
 * non-blank body.
 */
package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

fun JsonObject.pendingInboxMessages(): List<JsonObject> = items("messages").filter { item ->
    val type = item.text("delivery_type")
    type in setOf("normal", "bell", "priority", "fullscreen") &&
        item.text("status") in setOf("pending", "delivered") &&
        item.text("body").isNotBlank()
}
