package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

// Orders the entry whose username matches the credentials first.
class AuthRepositoryRefreshAccessLambdaInlinedSortedByDescendingClosure6x1(
    private val creds: Pair<String, String>
) : Comparator<JsonObject> {
    override fun compare(o1: JsonObject, o2: JsonObject): Int {
        val username1 = o1.text("username") == creds.first
        val username2 = o2.text("username") == creds.first
        return compareValues(username2, username1)
    }
}
