/*
 * Manages sign-in for an account checked through an Xtream-style API, with optional panel
 * components that supply server DNS entries and per-server profiles. login tries each panel server
 * in turn and, on success, stores session and persistent credentials and the account info,
 * clearing the catalog cache when the identity or DNS changed. restoreSession rebuilds that state
 * at startup and then calls refreshAccess, which re-validates the account under a mutex against
 * the panel's enabled profiles. The in-memory activeAccount and the accessProblem flow are shared:
 * accepted paths set the account and clear the message, and failing paths set a user-facing
 * message. The last live channel and category are kept in shared preferences under a hash of
 * username and active DNS.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belbenix.multiplayer.core.security.AccessValidity
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.CatalogCacheDao
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.data.remote.dto.isAuthenticated
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.AccountStatus
import com.belbenix.multiplayer.domain.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException

/**
 * The panel dependencies are optional and are reached through safe calls, but login needs
 * panelRepository: without it fetchConfig is skipped and login fails with the panel-unavailable
 * error.
 */
class AuthRepository(
    private val context: Context,
    private val api: XtreamApiService,
    private val sessionDataStore: SessionDataStore,
    private val credentialStorage: CredentialStorage,
    private val catalogCacheDao: CatalogCacheDao? = null,
    private val panelRepository: PanelRepository? = null,
    private val panelClient: PanelClientRepository? = null
) {
    /**
     * User-facing access message, where null means no current problem; refreshAccess and
     * restoreSession set it, and accepted logins or refreshes clear it.
     */
    val accessProblem = MutableStateFlow<String?>(null)
    /**
     * Serializes refreshAccess so that two refreshes cannot interleave their DNS switching and
     * restoring.
     */
    private val refreshLock = Mutex()
    /**
     * In-memory copy of the account last accepted or restored; accessDenied, getStoredCredentials
     * and the fallback returns read it.
     */
    private var activeAccount: AccountInfo? = null

    fun accessDenied(): Boolean = AccessValidity.denied(activeAccount)

    /**
     * Returns null only when no credentials are stored; otherwise returns the newly accepted
     * account or the previous activeAccount.
     */
    suspend fun refreshAccess(): AccountInfo? = refreshLock.withLock {
        val stored = credentialStorage.getCredentials() ?: return null
        // A failed panel refresh is ignored, and whatever state panelClient already holds is used.
        runCatching { panelClient?.refresh() }
        val remoteState = panelClient?.state?.value

        // A blocked, frozen, revoked or archived panel state stops before any network call and
        // keeps the current account unchanged.
        if (panelClient?.requiresNewAccess == true ||
            remoteState?.flag("blocked") == true ||
            remoteState?.text("access_state") in setOf("blocked", "frozen", "revoked", "archived")
        ) {
            accessProblem.value = "Acesso indisponível. Fale com o suporte."
            return activeAccount
        }

        // Captured before the loop so that finally can restore it, and so that the cache-clearing
        // check compares against the DNS in use before the refresh.
        val activeDns = panelRepository?.activeDns.orEmpty()
        // Each candidate is a list of username, password, dns, server_id and server_name. Sorting
        // descending on a Boolean puts the profiles whose username matches the stored one first.
        val candidates = buildList {
            remoteState?.items("profiles").orEmpty()
                .filter { it.flag("enabled", true) && it.text("password").isNullOrBlank().not() }
                .sortedByDescending { it.text("username") == stored.first }
                .forEach { profile ->
                    add(listOf(
                        profile.text("username"), profile.text("password"), profile.text("dns"),
                        profile.text("server_id"), profile.text("server_name")
                    ))
                }
            // Stored credentials are tried only when no profile qualified and the panel has no
            // state or reported an error; a panel state with no error and no enabled profiles
            // leaves the list empty.
            if (isEmpty() && (remoteState == null || panelClient?.error?.value.isNullOrBlank().not())) {
                add(listOf(stored.first, stored.second, activeDns, "", ""))
            }
        }
        var refreshed: AccountInfo? = null
        var succeeded = false
        try {
            for (candidate in candidates) {
                try {
                    // A blank candidate DNS leaves the currently saved DNS in place.
                    if (candidate[2].isNotBlank()) panelRepository?.saveActiveDns(candidate[2])
                    val auth = api.authenticate(candidate[0], candidate[1])
                    val userInfo = auth.userInfo ?: continue
                    val account = XtreamMapper.mapAccount(candidate[0], userInfo)
                    // A rejected account is kept only as the first fallback, so a denied or
                    // expired status is still saved and reported when no candidate is accepted.
                    if (!userInfo.isAuthenticated() || AccessValidity.denied(account)) {
                        refreshed = refreshed ?: account
                        continue
                    }
                    if (!(stored.first == candidate[0] && stored.second == candidate[1] &&
                            activeDns.trimEnd('/') == candidate[2].trimEnd('/'))
                    ) {
                        catalogCacheDao?.clearAll()
                    }
                    credentialStorage.setSessionCredentials(candidate[0], candidate[1])
                    // Persistent credentials are rewritten only when some already exist, and a
                    // blank server_id is stored as null.
                    if (credentialStorage.getPersistentCredentials() != null) {
                        credentialStorage.savePersistentCredentials(
                            candidate[0],
                            candidate[1],
                            candidate[3].takeIf { it.isNotBlank() },
                            candidate[4]
                        )
                    }
                    activeAccount = account
                    sessionDataStore.saveAccountInfo(account)
                    accessProblem.value = null
                    panelClient?.apply { signedIn = true; activeUsername = candidate[0] }
                    // Set before returning so that finally does not put the old DNS back over the
                    // accepted one.
                    succeeded = true
                    return account
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Try the next candidate.
                }
            }
            val fallback = refreshed
            if (fallback != null) {
                activeAccount = fallback
                sessionDataStore.saveAccountInfo(fallback)
            }
            // The expired message is chosen from the first rejected account when there is one,
            // otherwise from the previous account.
            accessProblem.value = if (AccessValidity.expired(refreshed ?: activeAccount))
                "Acesso vencido. Fale com o suporte para renovar." else "Não foi possível verificar seu acesso. Tente novamente."
            activeAccount
        } finally {
            // Put the previously active DNS back when no candidate was accepted.
            if (!succeeded && activeDns.isNotBlank()) panelRepository?.saveActiveDns(activeDns)
        }
    }

    /**
     * Throws IllegalStateException carrying a user message when offline, when the panel is blocked
     * or empty, or when no server accepts the credentials.
     */
    suspend fun login(
        username: String,
        password: String,
        rememberMe: Boolean,
        serverId: String? = null
    ): AccountInfo {
        if (!isOnline()) throw IllegalStateException(AppError.NoInternet.userMessage)
        val panelServer = panelRepository?.fetchConfig(true) ?: error("Painel de configuração indisponível.")
        if (panelServer.appBlocked) throw IllegalStateException(panelServer.appBlockMessage.ifBlank { "Aplicativo bloqueado." })
        if (panelServer.dns.isEmpty()) throw IllegalStateException("Nenhuma DNS ativa no painel.")

        val stored = credentialStorage.getCredentials()
        val oldActiveDns = panelRepository?.activeDns.orEmpty()
        // Keeps only the requested server when serverId is given, and tries first the server whose
        // URL without trailing slashes equals the old active DNS.
        val servers = panelServer.dns
            .filter { serverId == null || it.id == serverId }
            .sortedByDescending { server -> server.url.trimEnd('/') == oldActiveDns }
        var lastError: Throwable? = null
        for (server in servers) {
            try {
                panelClient?.login(server.id, username.trim(), password)
                // After the panel login, this server's profile DNS, when not blank, replaces the
                // server URL.
                val profile = panelClient?.state?.value?.items("profiles")?.firstOrNull {
                    it.text("server_id") == server.id
                }
                val activeDns = profile?.text("dns")?.takeIf { !it.isBlank() } ?: server.url
                panelRepository?.saveActiveDns(activeDns)
                val response = api.authenticate(username.trim(), password)
                val userInfo = response.userInfo ?: throw IllegalStateException(AppError.InvalidResponse.userMessage)
                if (!userInfo.isAuthenticated()) throw IllegalStateException(AppError.InvalidCredentials.userMessage)
                val account = XtreamMapper.mapAccount(username.trim(), userInfo)
                // An account is refused when AccessValidity reports it expired as well as when its
                // status is EXPIRED or DISABLED.
                if (AccessValidity.expired(account)) throw IllegalStateException(AppError.AccountExpired.userMessage)
                val sameCredentials = when (account.status) {
                    AccountStatus.EXPIRED -> throw IllegalStateException(AppError.AccountExpired.userMessage)
                    AccountStatus.DISABLED -> throw IllegalStateException(AppError.AccountDisabled.userMessage)
                    AccountStatus.ACTIVE, AccountStatus.UNKNOWN -> stored == (username.trim() to password)
                }
                // A change of credentials or DNS also resets AdultContentGuard together with the
                // cache.
                if (!(sameCredentials && oldActiveDns.trimEnd('/') == activeDns.trimEnd('/'))) {
                    catalogCacheDao?.clearAll()
                    AdultContentGuard.reset()
                }
                sessionDataStore.setRememberMe(rememberMe)
                sessionDataStore.saveAccountInfo(account)
                credentialStorage.setSessionCredentials(username.trim(), password)
                // Unlike refreshAccess, this saves persistent credentials whatever rememberMe is.
                credentialStorage.savePersistentCredentials(username.trim(), password, server.id, server.name)
                activeAccount = account
                accessProblem.value = null
                panelClient?.apply { signedIn = true; activeUsername = username.trim() }
                return account
            } catch (error: Exception) {
                // Only the most recent failure is kept and rethrown after every server has been
                // tried.
                lastError = error
            }
        }
        // Puts the old DNS back, because each attempt may have saved a different one.
        if (oldActiveDns.isNotBlank()) panelRepository?.saveActiveDns(oldActiveDns)
        throw lastError ?: IllegalStateException("Não foi possível conectar em nenhuma DNS do painel.")
    }

    suspend fun restoreSession(): AccountInfo? {
        panelRepository?.restoreActiveDns()
        // Persistent credentials take precedence over session credentials.
        var credentials = credentialStorage.getPersistentCredentials() ?: credentialStorage.getCredentials()
        // The refresh result is discarded; only the panel state read afterwards is used.
        val remoteState = runCatching { panelClient?.refresh() }
            .getOrNull()
            .let { panelClient?.state?.value }

        // Only revocation, archiving or a demand for new access forces a full logout here; blocked
        // or frozen states are left for refreshAccess to report.
        if (panelClient?.requiresNewAccess == true ||
            remoteState?.text("access_state") in setOf("revoked", "archived")
        ) {
            logout()
            return null
        }

        // With no local credentials, a profile is taken from the panel state when
        // restorablePanelProfile returns one, and it is saved as persistent credentials with its
        // DNS.
        if (credentials == null) {
            val panelProfile = restorablePanelProfile(remoteState) ?: return null
            credentials = panelProfile.text("username") to panelProfile.text("password")
            panelRepository?.saveActiveDns(panelProfile.text("dns"))
            credentialStorage.savePersistentCredentials(
                credentials.first,
                credentials.second,
                panelProfile.text("server_id"),
                panelProfile.text("server_name")
            )
        }

        // The cached account is reused only for the same username; otherwise a placeholder with
        // UNKNOWN status stands in until the refresh.
        val cached = sessionDataStore.accountInfo.first()?.takeIf { it.username == credentials.first }
        activeAccount = cached ?: AccountInfo(
            credentials.first,
            AccountStatus.UNKNOWN,
            null,
            false,
            0,
            0
        )
        // Set before refreshAccess, which reads getCredentials and returns null when it yields
        // nothing; a null result falls back to activeAccount.
        credentialStorage.setSessionCredentials(credentials.first, credentials.second)
        return try {
            refreshAccess() ?: activeAccount
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            accessProblem.value = if (AccessValidity.expired(activeAccount)) {
                "Acesso vencido. Fale com o suporte para renovar."
            } else {
                "Não foi possível verificar seu acesso. Tente novamente."
            }
            activeAccount
        }
    }

    /**
     * True only when both saved account info and credentials exist.
     */
    suspend fun hasActiveSession(): Boolean {
        sessionDataStore.accountInfo.first() ?: return false
        return credentialStorage.getCredentials() != null
    }

    /**
     * The key is the SHA-256 of "username:dns" as 64 lowercase hex characters, so each account and
     * server pair keeps its own last channel; missing credentials hash ":dns".
     */
    internal suspend fun lastChannelKey(): String {
        val credentials = credentialStorage.getCredentials()
        val identity = "${credentials?.first.orEmpty()}:${panelRepository?.activeDns.orEmpty()}"
        return MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    suspend fun getLastLiveChannel(): String? =
        context.getSharedPreferences("last_channel", Context.MODE_PRIVATE)
            .getString(lastChannelKey(), null)

    /**
     * The "category:" prefix keeps the category entry apart from the channel entry in the same
     * preferences file.
     */
    suspend fun saveLastLiveCategory(id: String) {
        context.getSharedPreferences("last_channel", Context.MODE_PRIVATE)
            .edit()
            .putString("category:${lastChannelKey()}", id)
            .apply()
    }

    suspend fun getLastLiveCategory(): String? =
        context.getSharedPreferences("last_channel", Context.MODE_PRIVATE)
            .getString("category:${lastChannelKey()}", null)

    suspend fun saveLastLiveChannel(id: String) {
        context.getSharedPreferences("last_channel", Context.MODE_PRIVATE)
            .edit()
            .putString(lastChannelKey(), id)
            .apply()
    }

    /**
     * Returns null while the active account is denied, even when credentials are stored.
     */
    suspend fun getStoredCredentials(): Pair<String, String>? =
        if (accessDenied()) null else credentialStorage.getCredentials()

    /**
     * Server names come first from the cached panel config; non-blank profile entries then
     * overwrite them for the same server id.
     */
    fun listProfiles(): List<UserProfile> {
        val dnsNames = buildMap {
            panelRepository?.getCachedOrEmpty()?.dns.orEmpty().forEach { put(it.id, it.name) }
            panelClient?.state?.value?.items("profiles").orEmpty().forEach { profile ->
                val id = profile.text("server_id")
                val name = profile.text("server_name")
                if (id.isNotBlank() && name.isNotBlank()) put(id, name)
            }
        }
        return credentialStorage.listProfiles(dnsNames)
    }

    suspend fun renameProfile(profileId: String, name: String) {
        withContext(Dispatchers.IO) {
            credentialStorage.renameProfile(profileId, name)
        }
    }

    /**
     * Login exceptions propagate, so the cache is cleared only after a successful switch.
     */
    suspend fun switchProfile(profileId: String): AccountInfo {
        val (username, password) = credentialStorage.getProfileCredentials(profileId)
            ?: error("Perfil não encontrado.")
        val serverId = credentialStorage.getProfileServerId(profileId)
        return login(username, password, rememberMe = true, serverId = serverId).also {
            catalogCacheDao?.clearAll()
        }
    }

    /**
     * Session data and cache are cleared only when the deletion leaves no active credentials.
     */
    suspend fun deleteProfile(profileId: String): Boolean {
        val deleted = credentialStorage.deleteProfile(profileId)
        if (deleted && credentialStorage.getCredentials() == null) {
            sessionDataStore.clearSession()
            catalogCacheDao?.clearAll()
        }
        return deleted
    }

    /**
     * Ends the current session but keeps saved profiles for later switching.
     */
    suspend fun startNewProfileLogin() {
        credentialStorage.clearActiveSessionKeepProfiles()
        sessionDataStore.clearSession()
        catalogCacheDao?.clearAll()
    }

    /**
     * Unlike startNewProfileLogin, this clears all stored credentials.
     */
    suspend fun logout() {
        credentialStorage.clearAll()
        sessionDataStore.clearSession()
        catalogCacheDao?.clearAll()
    }

    fun observeAccountInfo() = sessionDataStore.accountInfo

    /**
     * Returns true when the active network reports the internet capability; it does not check that
     * the network is validated.
     */
    private fun isOnline(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

}
