/*
 * Builds the app's object graph once from the application context. One OkHttp client backs a
 * single Retrofit instance, which serves both the Xtream and football APIs, and one Room database
 * supplies the DAOs shared by the auth and catalog repositories. Properties are created in
 * declaration order, so each dependency exists before the property that uses it. The init block
 * then links the player manager to the settings flow and to watch-progress saving.
 */
package com.belbenix.multiplayer.core.di

import android.content.Context
import androidx.room.Room
import com.belbenix.multiplayer.core.network.NetworkModule
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.player.WatchProgressCallback
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.data.local.datastore.PlayerSettingsStore
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.MultiPlayerDatabase
import com.belbenix.multiplayer.data.remote.api.FootballApiService
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.FootballRepository
import com.belbenix.multiplayer.data.repository.PanelClientRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import com.belbenix.multiplayer.data.repository.WatchAppointmentStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class AppContainer(context: Context) {
    /**
     * Keeping only the application context stops this long-lived container from holding onto an
     * Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The decoder ignores unknown keys. Invalid values for fields that have defaults fall back to
     * those defaults. Absent nullable fields decode as null, and null values are left out when
     * encoding.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * This same client is also handed to panelRepository, so panel calls and Retrofit calls share
     * one connection pool.
     */
    private val okHttpClient: OkHttpClient = NetworkModule.createOkHttpClient(false)
    private val retrofit: Retrofit = NetworkModule.createRetrofit(okHttpClient)
    val apiService: XtreamApiService = NetworkModule.createApiService(retrofit)
    /**
     * If the schema version changes and no migration exists, Room drops and recreates the tables,
     * which loses cache, favorites and watch history.
     */
    private val database: MultiPlayerDatabase = Room.databaseBuilder(
        appContext,
        MultiPlayerDatabase::class.java,
        "multiplayer.db",
    ).fallbackToDestructiveMigration().build()

    val watchAppointments = WatchAppointmentStore(appContext)
    val sessionDataStore = SessionDataStore(appContext)
    val playerSettingsStore = PlayerSettingsStore(appContext)
    val credentialStorage = CredentialStorage(appContext)
    /**
     * restoreActiveDns runs here during construction, before authRepository and footballRepository
     * receive this instance.
     */
    val panelRepository = PanelRepository(appContext, okHttpClient, json).apply {
        restoreActiveDns()
    }
    val panelClient = PanelClientRepository(appContext)

    val authRepository = AuthRepository(
        context = appContext,
        api = apiService,
        sessionDataStore = sessionDataStore,
        credentialStorage = credentialStorage,
        catalogCacheDao = database.catalogCacheDao(),
        panelRepository = panelRepository,
        panelClient = panelClient,
    )

    val catalogRepository = CatalogRepository(
        appContext,
        apiService,
        database.catalogCacheDao(),
        database.favoriteDao(),
        database.watchHistoryDao(),
        sessionDataStore,
        credentialStorage,
        json,
    )

    val footballApiService: FootballApiService = retrofit.create(FootballApiService::class.java)

    val footballRepository = FootballRepository(footballApiService, panelRepository)

    /**
     * The lambda is evaluated each time the player calls it, so it reads the auth state at that
     * moment rather than at startup.
     */
    val playerManager = PlayerManager(appContext).apply {
        accessDenied = {
            authRepository.accessDenied() || authRepository.accessProblem.value != null
        }
    }

    /**
     * SupervisorJob keeps one failed save from cancelling the others. The scope is never
     * cancelled, so it lives as long as the container.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // The player fields are set on Main, and collect never ends while the settings flow stays
        // active.
        appScope.launch(Dispatchers.Main) {
            playerSettingsStore.settings.collect { s ->
                playerManager.hardwareAcceleration = s.hardwareAcceleration
                playerManager.controlsTimeoutSec = s.controlsTimeoutSec
            }
        }
        // Each progress report starts its own IO coroutine, and nothing waits for those saves or
        // puts them in order.
        playerManager.onWatchProgress = WatchProgressCallback { request, positionMs, durationMs ->
            appScope.launch {
                catalogRepository.saveWatchProgress(
                    id = request.contentId,
                    type = request.contentType,
                    title = request.title,
                    imageUrl = request.imageUrl,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    seriesId = request.parentId,
                    seasonNumber = request.seasonNumber,
                    episodeNumber = request.episodeNumber,
                )
            }
        }
    }
}
