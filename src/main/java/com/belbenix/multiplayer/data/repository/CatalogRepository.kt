/*
 * Serves the live, movie and series catalog from the remote API through a per-account file cache,
 * and keeps favorites and watch progress in local DAOs. List loads run loader objects on a
 * dispatcher, then report category ids and names to AdultContentGuard. Detail calls load
 * categories and the full list first, then merge the API info with favorite and progress state.
 * refreshAllCatalog forces each list load in turn, collecting failures instead of stopping, and
 * stores the sync time that isCatalogReady checks. Credentials must be stored first, since catalog
 * calls start from credentials(), which throws otherwise.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.belbenix.multiplayer.core.live.ChannelNameMatcher
import com.belbenix.multiplayer.core.live.LiveEpgResolver
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.security.CredentialStorage
import com.belbenix.multiplayer.core.util.AppError
import com.belbenix.multiplayer.data.local.datastore.SessionDataStore
import com.belbenix.multiplayer.data.local.room.CatalogCacheDao
import com.belbenix.multiplayer.data.local.room.FavoriteDao
import com.belbenix.multiplayer.data.local.room.FavoriteEntity
import com.belbenix.multiplayer.data.local.room.WatchHistoryDao
import com.belbenix.multiplayer.data.local.room.WatchHistoryEntity
import com.belbenix.multiplayer.data.mapper.XtreamMapper
import com.belbenix.multiplayer.data.remote.api.XtreamApiService
import com.belbenix.multiplayer.domain.model.Category
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.EpgProgram
import com.belbenix.multiplayer.domain.model.FavoriteItem
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.Season
import com.belbenix.multiplayer.domain.model.SeriesItem
import com.belbenix.multiplayer.domain.model.WatchHistoryItem
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Internal members are shared with the loader and flow helpers, which receive this repository as
 * an argument.
 */
class CatalogRepository(
    internal val context: Context,
    internal val api: XtreamApiService,
    private val catalogCacheDao: CatalogCacheDao,
    internal val favoriteDao: FavoriteDao,
    internal val watchHistoryDao: WatchHistoryDao,
    private val sessionDataStore: SessionDataStore,
    private val credentialStorage: CredentialStorage,
    internal val json: Json = Json {
        /**
         * Decoding tolerates unknown fields and, through coerceInputValues, uses defaults for
         * nulls or unknown enum values in non-null fields; encodeDefaults keeps cached payloads
         * complete, while explicitNulls = false leaves null fields out.
         */
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
        explicitNulls = false
    }
) {
    // Lives under the app cache directory, which Android may clear on its own; clearCatalogCache
    // also wipes it.
    internal val fileCache = CatalogFileCache(File(context.cacheDir, "catalog-v2"))
    // Concurrent set, so adds made from different dispatcher threads need no extra lock.
    internal val refreshedCatalogKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    // Throws IllegalStateException with the invalid-credentials message when nothing is stored,
    // aborting any caller that starts here.
    internal suspend fun credentials(): Pair<String, String> =
        credentialStorage.getCredentials() ?: error(AppError.InvalidCredentials.userMessage)

    // A stored sync time of 0 means no refresh has ever succeeded.
    suspend fun isCatalogReady(): Boolean = sessionDataStore.lastCatalogSync.first() > 0L

    // Each step is wrapped in runCatching, so a failure is recorded as "label: message" and the
    // next step still runs; progress goes from 0.08 to 1.
    suspend fun refreshAllCatalog(onProgress: (String, Float) -> Unit = { _, _ -> }) {
        // Called only to fail fast on missing credentials before any progress is reported.
        credentials()
        val errors = mutableListOf<String>()

        onProgress("Carregando categorias de TV...", 0.08f)
        runCatching { getLiveCategories(forceRefresh = true) }.onFailure { errors += "TV categorias: ${it.message}" }

        onProgress("Carregando canais ao vivo...", 0.20f)
        runCatching { getLiveChannels(forceRefresh = true) }.onFailure { errors += "Canais: ${it.message}" }

        onProgress("Carregando categorias de filmes...", 0.35f)
        runCatching { getMovieCategories(forceRefresh = true) }.onFailure { errors += "Filmes categorias: ${it.message}" }

        onProgress("Pré-carregando filmes...", 0.50f)
        runCatching { getMovies(forceRefresh = true) }.onFailure { errors += "Filmes: ${it.message}" }

        onProgress("Carregando categorias de séries...", 0.70f)
        runCatching { getSeriesCategories(forceRefresh = true) }.onFailure { errors += "Séries categorias: ${it.message}" }

        onProgress("Pré-carregando séries...", 0.85f)
        runCatching { getSeries(forceRefresh = true) }.onFailure { errors += "Séries: ${it.message}" }

        onProgress("Finalizando...", 0.95f)
        // When all six loads failed nothing was synced, so the catalog is not marked ready.
        if (errors.size < 6) sessionDataStore.updateLastCatalogSync(System.currentTimeMillis())
        onProgress("Concluído", 1f)

        // Re-reads without forcing a refresh and throws the first collected error only when both
        // lists are empty or fail and some step failed; if movie categories fail but channels
        // load, nothing is thrown.
        val moviesOk = runCatching { getMovieCategories() }.getOrDefault(emptyList()).isNotEmpty()
        val liveOk = runCatching { getLiveChannels() }.getOrDefault(emptyList()).isNotEmpty()
        if (!moviesOk && !liveOk && errors.isNotEmpty()) error(errors.first())
    }

    // Runs the call on IO and returns the String that ApiBodyReader produces from the response.
    internal suspend fun readApi(call: suspend () -> Response<ResponseBody>): String =
        withContext(Dispatchers.IO, ApiBodyReader(call))

    // The unchanged list is returned after every id and name pair is reported to
    // AdultContentGuard; the movie and series category methods follow the same flow.
    suspend fun getLiveCategories(forceRefresh: Boolean = false): List<Category> {
        val list = withContext(
            Dispatchers.IO,
            LiveCategoriesLoader(this, "live_categories", forceRefresh, this)
        )
        AdultContentGuard.categories(ContentType.LIVE, list.map { it.id to it.name })
        return list
    }

    // A null categoryId is passed through unchanged to LiveChannelsByCategory.
    suspend fun getLiveChannels(categoryId: String? = null, forceRefresh: Boolean = false): List<LiveChannel> =
        withContext(Dispatchers.Default, LiveChannelsByCategory(categoryId, this, forceRefresh))

    // Null when ChannelNameMatcher finds no match in the full channel list.
    suspend fun findLiveChannelByName(channelName: String): LiveChannel? =
        ChannelNameMatcher.findBestMatch(channelName, getLiveChannels())

    suspend fun getMovieCategories(forceRefresh: Boolean = false): List<Category> {
        val list = withContext(
            Dispatchers.IO,
            MovieCategoriesLoader(this, "movie_categories", forceRefresh, this)
        )
        AdultContentGuard.categories(ContentType.MOVIE, list.map { it.id to it.name })
        return list
    }

    suspend fun getMovies(categoryId: String? = null, forceRefresh: Boolean = false): List<Movie> =
        withContext(Dispatchers.Default, MoviesByCategory(categoryId, this, forceRefresh))

    // Loading categories and movies first means a failure there aborts before the detail request;
    // progress defaults to (0, 0) without a history row, and name plus genre is registered with
    // AdultContentGuard.
    suspend fun getMovieDetails(movieId: String): Movie = withContext(Dispatchers.Default) {
        getMovieCategories()
        getMovies()
        val (username, password) = credentials()
        val isFavorite = favoriteDao.isFavorite(movieId)
        val local = watchHistoryDao.get(movieId)
        val info = api.getVodInfo(username, password, vodId = movieId)
        XtreamMapper.mapMovieDetails(
            movieId,
            info,
            isFavorite,
            local?.let { it.progressMs to it.durationMs } ?: (0L to 0L)
        ).also { AdultContentGuard.register(ContentType.MOVIE, it.id, it.categoryId, "${it.name} ${it.genre.orEmpty()}") }
    }

    suspend fun getSeriesCategories(forceRefresh: Boolean = false): List<Category> {
        val list = withContext(
            Dispatchers.IO,
            SeriesCategoriesLoader(this, "series_categories", forceRefresh, this)
        )
        AdultContentGuard.categories(ContentType.SERIES, list.map { it.id to it.name })
        return list
    }

    suspend fun getSeries(categoryId: String? = null, forceRefresh: Boolean = false): List<SeriesItem> =
        withContext(Dispatchers.Default, SeriesByCategory(categoryId, this, forceRefresh))

    // Episode progress is taken from the first emission of the EPISODE history flow and passed to
    // the mapper as a map from content id to (progress, duration).
    suspend fun getSeriesDetails(seriesId: String): Pair<SeriesItem, List<Season>> = withContext(Dispatchers.Default) {
        getSeriesCategories()
        getSeries()
        val (username, password) = credentials()
        val isFavorite = favoriteDao.isFavorite(seriesId)
        val episodeProgress = watchHistoryDao.observeByType("EPISODE").first()
            .associate { it.contentId to (it.progressMs to it.durationMs) }
        val info = api.getSeriesInfo(username, password, seriesId = seriesId)
        XtreamMapper.mapSeriesDetails(seriesId, info, isFavorite, episodeProgress).also {
            AdultContentGuard.register(ContentType.SERIES, it.first.id, it.first.categoryId, "${it.first.name} ${it.first.genre.orEmpty()}")
        }
    }

    suspend fun getShortEpg(streamId: String, limit: Int = 6): List<EpgProgram> {
        val (username, password) = credentials()
        // A failed channel load becomes an empty list, so the stream id alone is tried;
        // cancellation is rethrown so the coroutine still stops.
        val liveChannels = try {
            getLiveChannels()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        val channel = liveChannels.firstOrNull { it.id == streamId }
        // A known channel gets candidate ids from LiveEpgResolver using the full list; an unknown
        // id is the only candidate.
        val candidates = channel?.let { LiveEpgResolver.candidateIds(it, liveChannels) } ?: listOf(streamId)
        // ShortEpgLoader is bound to the credentials and limit, which defaults to 6 programs.
        return LiveEpgResolver.firstAvailable(
            candidates,
            ShortEpgLoader(this, username, password, limit)
        )
    }

    fun observeFavorites(): Flow<List<FavoriteItem>> =
        FavoritesFlow(favoriteDao.observeAll(), this)

    // Checks the DAO first: an existing id is deleted and false returned, otherwise a row stamped
    // with the current time is inserted and true returned.
    suspend fun toggleFavorite(contentId: String, contentType: ContentType, title: String, imageUrl: String?): Boolean {
        return if (favoriteDao.isFavorite(contentId)) {
            favoriteDao.delete(contentId)
            false
        } else {
            favoriteDao.insert(
                FavoriteEntity(
                    contentId = contentId,
                    contentType = contentType.name,
                    title = title,
                    imageUrl = imageUrl,
                    addedAt = System.currentTimeMillis()
                )
            )
            true
        }
    }

    // Filters by the enum name string, the same form saveWatchProgress stores.
    fun observeWatchHistory(contentType: ContentType? = null): Flow<List<WatchHistoryItem>> {
        val flow = if (contentType == null) {
            watchHistoryDao.observeAll()
        } else {
            watchHistoryDao.observeByType(contentType.name)
        }
        return WatchHistoryFlow(flow, this)
    }

    suspend fun saveWatchProgress(
        id: String,
        type: ContentType,
        title: String,
        imageUrl: String?,
        positionMs: Long,
        durationMs: Long,
        seriesId: String? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null
    ) {
        // updatedAt is set to now on each call; parent, season and episode stay null unless given.
        watchHistoryDao.insert(
            WatchHistoryEntity(
                contentId = id,
                contentType = type.name,
                title = title,
                imageUrl = imageUrl,
                progressMs = positionMs,
                durationMs = durationMs,
                updatedAt = System.currentTimeMillis(),
                parentId = seriesId,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber
            )
        )
    }

    suspend fun clearWatchHistory() {
        watchHistoryDao.clearAll()
    }

    // Files are deleted on IO, then the Room cache table is cleared; refreshedCatalogKeys is left
    // as is.
    suspend fun clearCatalogCache() {
        withContext(Dispatchers.IO) { fileCache.clear() }
        catalogCacheDao.clearAll()
    }

    // Entries are scoped by active DNS, username, password and key, so another server or account
    // reads a different entry.
    private suspend inline fun <reified T> getCachedList(
        key: String,
        forceRefresh: Boolean,
        crossinline fetch: suspend () -> List<T>
    ): List<T> = withContext(Dispatchers.IO) {
        val (username, password) = credentials()
        val activeDns = context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
            .getString("active_dns", "")
        val scopedKey = "$activeDns|$username|$password|$key"
        // Passes CACHE_TTL_MS (300000 ms) online and Long.MAX_VALUE offline as the age limit, so
        // offline any stored entry is accepted.
        val cached = fileCache.read(scopedKey, if (isOnline()) CACHE_TTL_MS else Long.MAX_VALUE)
        // An entry that decodes to an empty list counts as a miss and falls through to the
        // network.
        if (!forceRefresh && cached != null) {
            val decoded = decodeCachedList<T>(cached)
            if (decoded.isNotEmpty()) return@withContext decoded
        }
        // Reached offline only when forceRefresh is set or the cache held nothing usable.
        if (!isOnline()) error(AppError.NoInternet.userMessage)
        val fresh = try {
            fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val fallback = fileCache.read(scopedKey, Long.MAX_VALUE)?.let { decodeCachedList<T>(it) }?.takeIf { it.isNotEmpty() }
            return@withContext fallback ?: throw e
        }
        if (fresh.isEmpty()) {
            // Não substitui cache bom por lista vazia.
            val fallback = fileCache.read(scopedKey, Long.MAX_VALUE)?.let { decodeCachedList<T>(it) }?.takeIf { it.isNotEmpty() }
            if (fallback != null) return@withContext fallback
        }
        // The key is marked refreshed even when the list is empty and no fallback existed; a
        // failed write is swallowed so the fresh list is still returned.
        refreshedCatalogKeys += scopedKey
        runCatching { fileCache.write(scopedKey, json.encodeToString(fresh)) }
        fresh
    }

    // Any decode error yields an empty list, which callers treat as a cache miss.
    private inline fun <reified T> decodeCachedList(payload: String): List<T> =
        runCatching { json.decodeFromString<List<T>>(payload) }.getOrDefault(emptyList())

    // Online means the active network reports the INTERNET capability; no request is made to
    // confirm it.
    internal fun isOnline(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ContentType.valueOf throws IllegalArgumentException when the stored string is not an enum
    // name.
    internal fun FavoriteEntity.toDomain(): FavoriteItem = FavoriteItem(
        contentId = contentId,
        contentType = ContentType.valueOf(contentType),
        title = title,
        imageUrl = imageUrl,
        addedAt = addedAt
    )

    internal fun WatchHistoryEntity.toDomain(): WatchHistoryItem = WatchHistoryItem(
        contentId = contentId,
        contentType = ContentType.valueOf(contentType),
        title = title,
        imageUrl = imageUrl,
        progressMs = progressMs,
        durationMs = durationMs,
        updatedAt = updatedAt,
        parentId = parentId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber
    )

    companion object {
        // Five minutes, which is 300000 ms.
        internal val CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(5)
    }
}
