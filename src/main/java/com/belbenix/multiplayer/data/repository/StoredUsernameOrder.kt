package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

// Orders the entry whose username matches the credentials first.
class StoredUsernameOrder(
    private val creds: Pair<String, String>
) : Comparator<JsonObject> {
    override fun compare(o1: JsonObject, o2: JsonObject): Int {
        val matches1 = o1.text("username") == creds.first
        val matches2 = o2.text("username") == creds.first
        return compareValues(matches2, matches1)
    }
}
