package com.belbenix.multiplayer.data.repository

import android.content.Context
import com.belbenix.multiplayer.core.network.ActiveServer
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.data.remote.dto.PanelConfigDto
import com.belbenix.multiplayer.domain.model.PanelBranding
import com.belbenix.multiplayer.domain.model.PanelConfig
import com.belbenix.multiplayer.domain.model.PanelDns
import com.belbenix.multiplayer.domain.model.PanelSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class PanelRepository(
    context: Context,
    private val okHttpClient: OkHttpClient,
    private val json: Json
) {
    private val prefs = context.applicationContext
        .getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
    /**
     * Volatile, so a config cached on the IO dispatcher is visible to getCachedOrEmpty callers on
     * other threads.
     */
    @Volatile
    private var cached: PanelConfig? = null

    suspend fun fetchConfig(forceRefresh: Boolean = false): PanelConfig = withContext(Dispatchers.IO) {
        // A forced call always goes to the network and overwrites both caches on success.
        cached?.takeIf { !forceRefresh }?.let { return@withContext it }
        val request = Request.Builder()
            .url(PanelUrl.configEndpoint())
            .get()
            .header("Accept", "application/json")
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status throws IllegalStateException carrying the code and leaves both
                // caches as they were.
                error("Falha ao consultar o painel (${response.code}).")
            }
            // A missing body is decoded as an empty string, which makes the decoder throw instead
            // of yielding a config.
            val dto = json.decodeFromString(PanelConfigDto.serializer(), response.body?.string().orEmpty())
            dto.toDomain().also {
                cached = it
                // apply writes asynchronously. The panel URL, block flag and DNS list are not
                // persisted, so getCachedOrEmpty leaves them to the PanelConfig constructor
                // defaults.
                prefs.edit()
                    .putString(KEY_GAMES_API, it.gamesApiUrl)
                    .putBoolean(KEY_BRAZIL_GAMES, it.brazilianGamesEnabled)
                    .putString(KEY_WALLPAPER, it.branding.wallpaperUrl)
                    .putString(KEY_LOGO, it.branding.logoUrl)
                    .putString(KEY_APP_NAME, it.branding.appName)
                    .putString(KEY_WHATSAPP, it.support.whatsapp)
                    .putString(KEY_GLOBAL_MESSAGE, it.globalMessage)
                    .apply()
            }
        }
    }

    /**
     * Brazilian games default to enabled when nothing was saved, and every string defaults to
     * empty.
     */
    fun getCachedOrEmpty(): PanelConfig = cached ?: PanelConfig(
        gamesApiUrl = prefs.getString(KEY_GAMES_API, "").orEmpty(),
        brazilianGamesEnabled = prefs.getBoolean(KEY_BRAZIL_GAMES, true),
        branding = PanelBranding(
            prefs.getString(KEY_LOGO, "").orEmpty(),
            prefs.getString(KEY_WALLPAPER, "").orEmpty(),
            prefs.getString(KEY_APP_NAME, "").orEmpty()
        ),
        support = PanelSupport(prefs.getString(KEY_WHATSAPP, "").orEmpty()),
        globalMessage = prefs.getString(KEY_GLOBAL_MESSAGE, "").orEmpty()
    )

    fun saveActiveDns(url: String) {
        prefs.edit().putString(KEY_ACTIVE_DNS, url.trimEnd('/')).apply()
        ActiveServer.baseUrl = url
    }

    fun restoreActiveDns() {
        // A blank or missing value leaves ActiveServer unchanged.
        prefs.getString(KEY_ACTIVE_DNS, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { ActiveServer.baseUrl = it }
    }

    val activeDns: String get() = prefs.getString(KEY_ACTIVE_DNS, "").orEmpty()

    fun getDismissedGlobalMessage(): String = prefs.getString(KEY_DISMISSED_GLOBAL, "").orEmpty()

    fun dismissGlobalMessage(message: String) {
        // Only the latest dismissed text is kept; each call overwrites it.
        prefs.edit().putString(KEY_DISMISSED_GLOBAL, message).apply()
    }

    private fun PanelConfigDto.toDomain(): PanelConfig = PanelConfig(
        panelUrl = panelUrl,
        appBlocked = appBlocked,
        appBlockMessage = appBlockMessage,
        dns = dns.map { PanelDns(it.id, it.name, it.url.trimEnd('/') + "/") },
        branding = PanelBranding(branding.logoUrl, branding.wallpaperUrl, branding.appName.trim()),
        support = PanelSupport(support.whatsapp),
        gamesApiUrl = gamesApiUrl,
        brazilianGamesEnabled = brazilianGamesEnabled,
        globalMessage = globalMessage.trim()
    )

    companion object {
        private const val KEY_GAMES_API = "games_api"
        private const val KEY_BRAZIL_GAMES = "brazilian_games"
        private const val KEY_WALLPAPER = "wallpaper"
        private const val KEY_LOGO = "logo"
        private const val KEY_APP_NAME = "app_name"
        private const val KEY_WHATSAPP = "whatsapp"
        private const val KEY_GLOBAL_MESSAGE = "global_message"
        private const val KEY_DISMISSED_GLOBAL = "dismissed_global_message"
        private const val KEY_ACTIVE_DNS = "active_dns"
    }
}
