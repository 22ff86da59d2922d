/*
 * Keeps this device's session with the panel and exposes the panel's JSON state as a flow. On
 * first use it creates a random device id and secret in encrypted preferences. ensureRegistered
 * trades them for a token, which every authenticated request then sends through the transport.
 * Calls that change the state run under one mutex and end by replacing the state with a fresh
 * "state" response. A 401 from refresh, or a set awaiting_new_access flag, drops the token and
 * blanks the session parts of the state until link stores a new token. The top-level helpers read
 * JSON fields leniently and return fallbacks instead of throwing.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.data.remote.PanelClientTransport
import com.belbenix.multiplayer.data.remote.PanelHttpException
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Returns the primitive's content, or the fallback when the key is absent, holds an object or
 * array, or holds JSON null.
 */
fun JsonObject.text(key: String, fallback: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: fallback

/**
 * Tries true/false first, then reads any integer as nonzero-is-true: 1 or 2 give true and 0 gives
 * false, while a value such as "yes" or a non-primitive gives the fallback.
 */
fun JsonObject.flag(key: String, fallback: Boolean = false): Boolean {
    val value = this[key] as? JsonPrimitive ?: return fallback
    return value.booleanOrNull ?: value.intOrNull?.let { it != 0 } ?: fallback
}

/**
 * Subscriptions show only when payments.enabled is set and show_subscription is not turned off; a
 * missing show_subscription counts as true.
 */
fun JsonObject.paymentsVisible(): Boolean =
    obj("payments").flag("enabled") && obj("payments").flag("show_subscription", true)

/**
 * A missing or non-object value becomes an empty object, so lookups can chain without null checks.
 */
fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

/**
 * Non-object array entries are skipped, and a missing or non-array value yields an empty list.
 */
fun JsonObject.items(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Plain-function forms of the helpers above; a null object yields the fallback or an empty list. */
@JvmName("textOf") fun text(obj: JsonObject?, key: String, fallback: String = ""): String = obj?.text(key, fallback) ?: fallback
@JvmName("flagOf") fun flag(obj: JsonObject?, key: String, fallback: Boolean = false): Boolean = obj?.flag(key, fallback) ?: fallback
@JvmName("itemsOf") fun items(obj: JsonObject?, key: String): List<JsonObject> = obj?.items(key).orEmpty()
@JvmName("pendingInboxMessagesOf") fun pendingInboxMessages(obj: JsonObject?): List<JsonObject> = obj?.pendingInboxMessages().orEmpty()

class PanelClientRepository(context: Context) {
    // One AES-256-GCM master key protects the preferences below, which hold the token, the device
    // id and the secret.
    private val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "panel_installation",
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    // Serializes the calls that write the token or replace the state, so those writes never
    // interleave; inbox, report and the parental calls run outside it.
    private val lock = Mutex()
    private val transport = PanelClientTransport { PanelUrl.decode() }

    // Stays null until the first successful public config or state response; every write replaces
    // the whole object.
    private val mutableState = MutableStateFlow<JsonObject?>(null)
    val state: StateFlow<JsonObject?> = mutableState.asStateFlow()
    val error = MutableStateFlow("")
    val publicError = MutableStateFlow("")
    val publicLoaded = MutableStateFlow(false)
    var activeUsername: String = ""
    private var publicCheckedAt = 0L

    // Counts losses of a signed-in session, so observers can react to each increment.
    val sessionInvalidations = MutableStateFlow(0)
    // Produces two lowercase hex characters per random byte, so 6 bytes give 12 characters and 32
    // bytes give 64.
    private fun randomHex(bytes: Int): String = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    // Both values are created once and saved with a synchronous commit, so later instances read
    // the same id and secret.
    val deviceId: String = prefs.getString("id", null) ?: randomHex(6).uppercase().also { prefs.edit().putString("id", it).commit() }
    private val secret: String = prefs.getString("secret", null) ?: randomHex(32).also { prefs.edit().putString("secret", it).commit() }

    var signedIn = false

    // Set by clearInvalidSession and cleared only when registration or pairing stores a token.
    val requiresNewAccess get() = prefs.getBoolean("awaiting_new_access", false)

    // Sent with registration and with each state request, so the panel gets the current sign-in
    // status and username.
    private fun metadata() = mapOf(
        "signed_in" to if (signedIn) "1" else "0",
        "active_username" to activeUsername,
        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "app_version" to "1.72",
    )

    // Unauthenticated requests send no token, while authenticated ones send whatever token is
    // stored, which may be null.
    private suspend fun request(action: String, values: Map<String, String> = emptyMap(), authenticated: Boolean = true) = transport.request(
        action,
        values,
        if (authenticated) prefs.getString("token", null) else null,
    )

    // Commits the flag before changing memory. The state keeps its other keys but loses its
    // profiles and messages, and blocked and access_state are reset.
    private fun clearInvalidSession() {
        prefs.edit()
            .remove("token")
            .putBoolean("awaiting_new_access", true)
            .commit()
        val wasSignedIn = signedIn
        signedIn = false
        activeUsername = ""
        mutableState.value = (mutableState.value ?: JsonObject(emptyMap())).toMutableMap().apply {
            put("profiles", JsonArray(emptyList()))
            put("messages", JsonArray(emptyList()))
            put("blocked", JsonPrimitive(false))
            put("access_state", JsonPrimitive("active"))
        }.let(::JsonObject)
        error.value = ""
        // Only a session that was signed in bumps the counter, so repeated invalidations while
        // signed out stay silent.
        if (wasSignedIn) sessionInvalidations.value += 1
    }

    // Registers when forced or when no token is stored. A response without a token stores an empty
    // string, so the next call registers again.
    private suspend fun ensureRegistered(force: Boolean = false) {
        if (force || prefs.getString("token", "").isNullOrEmpty()) {
            val response = request("register", metadata() + mapOf("device_id" to deviceId, "device_secret" to secret), authenticated = false)
            prefs.edit()
                .putString("token", response.text("token"))
                .putBoolean("awaiting_new_access", false)
                .commit()
        }
    }

    suspend fun refresh() = lock.withLock {
        // Public configuration is fetched again at most once per minute.
        if (!publicLoaded.value || System.currentTimeMillis() - publicCheckedAt >= 60_000) {
            try {
                val public = transport.publicConfig()
                val merged = (mutableState.value ?: JsonObject(emptyMap())).toMutableMap()
                // Only these five keys are merged. Maintenance from the public config is taken
                // only while the state has no maintenance key, so a value from a state response is
                // kept.
                listOf("branding", "support", "customization", "maintenance", "trials").forEach { key ->
                    if (key != "maintenance" || mutableState.value?.containsKey("maintenance") != true) public[key]?.let { merged[key] = it }
                }
                mutableState.value = JsonObject(merged)
                publicLoaded.value = true
                publicError.value = ""
                publicCheckedAt = System.currentTimeMillis()
            } catch (error: Exception) {
                // A failed public fetch only records its message; publicCheckedAt keeps its old
                // value, so the next refresh retries at once.
                publicError.value = error.message ?: "Falha ao carregar as configurações."
            }
        }
        // While a new access code is awaited, refresh makes no registration or state call and
        // leaves link to store a new token.
        if (prefs.getBoolean("awaiting_new_access", false)) {
            if (signedIn) clearInvalidSession()
            return@withLock
        }
        try {
            ensureRegistered()
            // The state response replaces the whole state, including the public keys merged above.
            mutableState.value = request("state", metadata())
            publicLoaded.value = true
            error.value = ""
        } catch (error: Exception) {
            // Any failure other than an HTTP 401 is recorded and rethrown; a 401 is absorbed here.
            if (error !is PanelHttpException || error.status != 401) {
                this.error.value = error.message ?: "Não foi possível consultar o painel."
                throw error
            }
            /* A rejected session is dropped; a new access code is then required. */
            clearInvalidSession()
        }
    }

    suspend fun link(code: String) = lock.withLock {
        // Accepts exactly 12 letters or digits after trimming; the code is sent uppercased, so
        // "abc123def456" and "ABC123DEF456" pair the same.
        require(code.trim().matches(Regex("[A-Za-z0-9]{12}"))) { "Use o código de acesso com 12 caracteres." }
        // Pairing is unauthenticated, and its token replaces any stored one.
        val response = request("pair", mapOf("device_id" to deviceId, "access_code" to code.trim().uppercase()), authenticated = false)
        prefs.edit()
            .putString("token", response.text("token"))
            .putBoolean("awaiting_new_access", false)
            .commit()
        mutableState.value = request("state", metadata())
        error.value = ""
    }

    suspend fun login(serverId: String, user: String, password: String) = lock.withLock {
        ensureRegistered()
        // Only the state fetched afterwards is stored; the login response itself is discarded.
        request("login", mapOf("server_id" to serverId, "username" to user, "password" to password))
        mutableState.value = request("state", metadata())
    }

    suspend fun trial(serverId: String) = lock.withLock {
        ensureRegistered()
        request("trial", mapOf("server_id" to serverId))
        mutableState.value = request("state", metadata())
    }

    suspend fun acknowledgeDelivered() = lock.withLock {
        if (!signedIn) return@withLock
        // Collects the ids of messages still pending and confirms them in one request, with ids 4
        // and 7 sent as "4,7".
        val pending = state.value?.items("messages").orEmpty().filter { it.text("status") == "pending" }.map { it.text("id") }
        if (pending.isEmpty()) return@withLock
        request("delivered_batch", mapOf("message_ids" to pending.joinToString(",")))
        mutableState.value = request("state", metadata())
    }

    suspend fun acknowledge(id: String, read: Boolean) = lock.withLock {
        request(if (read) "read" else "delivered", mapOf("message_id" to id))
        // A read message is dropped from the local list without a round trip, while a delivered
        // one triggers a full state reload.
        if (read) mutableState.value = mutableState.value?.let { value ->
            value.toMutableMap().also { map ->
                map["messages"] = JsonArray(value.items("messages").filterNot { it.text("id") == id })
            }
        }?.let(::JsonObject) else mutableState.value = request("state", metadata())
    }

    // Runs outside the mutex and leaves the stored state untouched.
    suspend fun inbox(): List<JsonObject> = request("inbox").items("messages")

    // Returns the report_id field, or an empty string when the response lacks it.
    suspend fun report(values: Map<String, String>) = request("report", values).text("report_id")

    suspend fun changeParentalPin(pin: String, newPin: String) {
        request("parental_change", mapOf("pin" to pin, "new_pin" to newPin))
    }

    suspend fun unlockParental(pin: String) {
        request("parental_unlock", mapOf("pin" to pin))
    }

    // Registers first if needed, then reloads the state once the sync request succeeds.
    suspend fun sync() = lock.withLock {
        ensureRegistered()
        request("sync")
        mutableState.value = request("state", metadata())
    }

    // Features default to enabled: a missing state, customization object, features object or key
    // all yield true.
    fun feature(name: String) = state.value?.obj("customization")?.obj("features")?.let { it.flag(name, true) } ?: true
}
