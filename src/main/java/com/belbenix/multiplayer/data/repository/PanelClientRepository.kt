package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

fun JsonObject.text(key: String, fallback: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: fallback

fun JsonObject.flag(key: String, fallback: Boolean = false): Boolean {
    val value = this[key] as? JsonPrimitive ?: return fallback
    return value.booleanOrNull ?: value.intOrNull?.let { it != 0 } ?: fallback
}

fun JsonObject.paymentsVisible(): Boolean =
    obj("payments").flag("enabled") && obj("payments").flag("show_subscription", true)

fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

fun JsonObject.items(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
