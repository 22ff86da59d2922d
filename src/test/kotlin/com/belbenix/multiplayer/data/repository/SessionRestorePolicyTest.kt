/*
 * Tests restorablePanelProfile, which picks the profile to restore from a saved state or gives
 * null. In this fixture the disabled, password-less and secondary profiles are passed over. The
 * enabled primary profile is chosen, with enabled given as the number 1.
 */
package com.belbenix.multiplayer.data.repository

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionRestorePolicyTest {
    private fun state(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject

    private val profiles = """
        "profiles": [
          {"username": "off", "password": "x", "dns": "http://a", "enabled": false, "access_role": "primary"},
          {"username": "nopass", "password": "", "dns": "http://a", "access_role": "primary"},
          {"username": "second", "password": "x", "dns": "http://a", "access_role": "secondary"},
          {"username": "main", "password": "x", "dns": "http://a", "enabled": 1, "access_role": "primary"}
        ]"""

    @Test
    fun picksTheEnabledPrimaryProfileWithCredentials() {
        assertEquals("main", restorablePanelProfile(state("{$profiles}"))?.text("username"))
    }

    @Test
    fun refusesMissingBlockedAndInactiveStates() {
        assertNull(restorablePanelProfile(null))
        // A blocked flag, or an access_state from this list, refuses the whole state even though a
        // valid profile is present.
        assertNull(restorablePanelProfile(state("""{"blocked": 1, $profiles}""")))
        for (access in listOf("blocked", "frozen", "revoked", "archived")) {
            assertNull(access, restorablePanelProfile(state("""{"access_state": "$access", $profiles}""")))
        }
        // A profile with an empty dns and no access_role or enabled key also gives null.
        assertNull(restorablePanelProfile(state("""{"profiles": [{"username": "a", "password": "x", "dns": ""}]}""")))
    }
}
