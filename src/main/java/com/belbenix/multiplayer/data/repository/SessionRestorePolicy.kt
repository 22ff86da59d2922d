/*
 * Returns the profile to restore from a panel state, or null when the state is missing, blocked or
 * in an inactive access state, or when no enabled profile has dns, username and password set.
 */
package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.JsonObject

fun restorablePanelProfile(state: JsonObject?): JsonObject? {
    if (state == null ||
        state.flag("blocked") ||
        state.text("access_state") in setOf("blocked", "frozen", "revoked", "archived")
    ) {
        return null
    }
    return state.items("profiles")
        .filter {
            it.flag("enabled", true) &&
                it.text("dns").isNotBlank() &&
                it.text("username").isNotBlank() &&
                it.text("password").isNotBlank()
        }
        .sortedByDescending { it.text("access_role") == "primary" }
        .firstOrNull()
}
