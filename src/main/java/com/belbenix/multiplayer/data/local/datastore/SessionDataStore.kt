package com.belbenix.multiplayer.data.local.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belbenix.multiplayer.domain.model.AccountInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

// One DataStore per file and process, as DataStore requires.
private val Context.sessionPreferences by preferencesDataStore("session")

/**
 * The last account reported by the server (as JSON), the remember-me choice and the time of the
 * last catalog sync (0 = never). Credentials are not kept here but in CredentialStorage.
 */
class SessionDataStore(context: Context) {
    private val store = context.applicationContext.sessionPreferences
    private val json = Json { ignoreUnknownKeys = true }

    /** Null when no account is stored or the stored one can no longer be read. */
    val accountInfo: Flow<AccountInfo?> = store.data.map { prefs ->
        prefs[ACCOUNT]?.let { runCatching { json.decodeFromString(AccountInfo.serializer(), it) }.getOrNull() }
    }

    val lastCatalogSync: Flow<Long> = store.data.map { it[LAST_CATALOG_SYNC] ?: 0L }

    suspend fun saveAccountInfo(account: AccountInfo) {
        store.edit { it[ACCOUNT] = json.encodeToString(AccountInfo.serializer(), account) }
    }

    suspend fun setRememberMe(remember: Boolean) {
        store.edit { it[REMEMBER_ME] = remember }
    }

    suspend fun updateLastCatalogSync(timeMillis: Long) {
        store.edit { it[LAST_CATALOG_SYNC] = timeMillis }
    }

    /** Forgets everything, the sync time included, since callers clear the catalog cache too. */
    suspend fun clearSession() {
        store.edit { it.clear() }
    }

    private companion object {
        val ACCOUNT = stringPreferencesKey("account_info")
        val REMEMBER_ME = booleanPreferencesKey("remember_me")
        val LAST_CATALOG_SYNC = longPreferencesKey("last_catalog_sync")
    }
}
