package com.belbenix.multiplayer.core.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belbenix.multiplayer.domain.model.UserProfile
import com.belbenix.multiplayer.domain.model.normalizeProfileName
import com.belbenix.multiplayer.domain.model.profileDisplayName
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the Xtream credentials in encrypted preferences: the session pair in use, the persistent
 * (remembered) pair with the DNS it was used on, and the saved profiles, one per username and DNS.
 * Calls block on disk and may run on any thread.
 */
class CredentialStorage(private val context: Context) {
    private val prefs: SharedPreferences by lazy {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "credentials",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private data class Profile(
        val id: String,
        val username: String,
        val password: String,
        val serverId: String?,
        val serverName: String?,
        val customName: String?,
    )

    /** The session pair, or after a restart the persistent one. */
    fun getCredentials(): Pair<String, String>? = pair(SESSION_USER, SESSION_PASS) ?: getPersistentCredentials()

    fun setSessionCredentials(username: String, password: String) {
        prefs.edit().putString(SESSION_USER, username).putString(SESSION_PASS, password).apply()
    }

    fun getPersistentCredentials(): Pair<String, String>? = pair(PERSIST_USER, PERSIST_PASS)

    /**
     * Remembers the pair and saves it as a profile. A profile with the same username and DNS (any
     * DNS when serverId is null) gets the new password; a null or blank server keeps the stored one.
     */
    fun savePersistentCredentials(username: String, password: String, serverId: String?, serverName: String?) = synchronized(lock) {
        val profiles = profiles()
        val existing = profiles.firstOrNull { it.username == username && (serverId == null || it.serverId == serverId) }
        val saved = Profile(
            id = existing?.id ?: UUID.randomUUID().toString(),
            username = username,
            password = password,
            serverId = serverId ?: existing?.serverId,
            serverName = serverName?.takeIf { it.isNotBlank() } ?: existing?.serverName,
            customName = existing?.customName,
        )
        prefs.edit()
            .putString(PERSIST_USER, username).putString(PERSIST_PASS, password)
            .putString(PERSIST_SERVER, saved.serverId)
            .apply()
        // An existing profile keeps its place in the list.
        store(if (existing == null) profiles + saved else profiles.map { if (it.id == saved.id) saved else it })
    }

    /**
     * The saved profiles; the name shown is the custom name, else the DNS name (from dnsNames, else
     * the stored one), else the username. The active one matches the credentials in use and, when
     * known, the remembered DNS.
     */
    fun listProfiles(dnsNames: Map<String, String>): List<UserProfile> {
        val active = getCredentials()
        val activeServer = prefs.getString(PERSIST_SERVER, null)
        return profiles().map {
            UserProfile(
                id = it.id,
                username = it.username,
                isActive = active == (it.username to it.password) && (activeServer == null || it.serverId == activeServer),
                displayName = profileDisplayName(it.username, it.customName, it.serverId?.let(dnsNames::get) ?: it.serverName),
            )
        }
    }

    /** Throws IllegalArgumentException with a user message when the name is not valid. */
    fun renameProfile(profileId: String, name: String) = synchronized(lock) {
        val normalized = normalizeProfileName(name)
        store(profiles().map { if (it.id == profileId) it.copy(customName = normalized) else it })
    }

    fun getProfileCredentials(profileId: String): Pair<String, String>? =
        profiles().firstOrNull { it.id == profileId }?.let { it.username to it.password }

    fun getProfileServerId(profileId: String): String? = profiles().firstOrNull { it.id == profileId }?.serverId

    /** Deleting the profile in use also forgets the session and persistent credentials. */
    fun deleteProfile(profileId: String): Boolean = synchronized(lock) {
        val profiles = profiles()
        val removed = profiles.firstOrNull { it.id == profileId } ?: return false
        if (getCredentials() == removed.username to removed.password) clearActiveSessionKeepProfiles()
        store(profiles - removed)
        true
    }

    fun clearActiveSessionKeepProfiles() {
        prefs.edit()
            .remove(SESSION_USER).remove(SESSION_PASS)
            .remove(PERSIST_USER).remove(PERSIST_PASS).remove(PERSIST_SERVER)
            .apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private fun pair(userKey: String, passKey: String): Pair<String, String>? {
        val username = prefs.getString(userKey, null) ?: return null
        val password = prefs.getString(passKey, null) ?: return null
        return username to password
    }

    private fun profiles(): List<Profile> {
        val array = JSONArray(prefs.getString(PROFILES, null) ?: "[]")
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Profile(
                item.getString("id"),
                item.getString("username"),
                item.getString("password"),
                item.optString("serverId").ifBlank { null },
                item.optString("serverName").ifBlank { null },
                item.optString("customName").ifBlank { null },
            )
        }
    }

    private fun store(profiles: List<Profile>) {
        val array = JSONArray()
        profiles.forEach {
            array.put(
                JSONObject().put("id", it.id).put("username", it.username).put("password", it.password)
                    .put("serverId", it.serverId).put("serverName", it.serverName).put("customName", it.customName)
            )
        }
        prefs.edit().putString(PROFILES, array.toString()).apply()
    }

    private companion object {
        // Shared by all instances, so read-modify-write cycles on the profile list do not interleave.
        val lock = Any()
        const val SESSION_USER = "session_username"
        const val SESSION_PASS = "session_password"
        const val PERSIST_USER = "persistent_username"
        const val PERSIST_PASS = "persistent_password"
        const val PERSIST_SERVER = "persistent_server_id"
        const val PROFILES = "profiles"
    }
}
