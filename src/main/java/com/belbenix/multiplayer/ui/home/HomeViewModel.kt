/*
 * Keeps the home screen's state in one MutableStateFlow, shown to the UI as the read-only uiState,
 * plus a separate Compose state for focus. The constructor seeds branding from the cached panel
 * config, then starts three coroutines: one follows account changes, one refreshes branding and
 * the global message, and one loads today's matches. loadMatches and loadHome each keep their Job
 * and return early while it is still active, so repeated calls never stack loads. Match reloads
 * and failures leave an earlier Success list on screen.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.FootballRepository
import com.belbenix.multiplayer.data.repository.PanelRepository
import com.belbenix.multiplayer.domain.model.AccountInfo
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.MatchPlayStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel {
    private val authRepository: AuthRepository
    internal val catalogRepository: CatalogRepository
    private val panelRepository: PanelRepository
    private val footballRepository: FootballRepository
    /**
     * Internal so extension functions in this package, such as loadChannelsJob, can write to it.
     * Every write goes through update with copy, so concurrent writers each change only their own
     * fields.
     */
    internal val _uiState: MutableStateFlow<HomeUiState>
    val uiState: StateFlow<HomeUiState>
    private var homeJob: Job? = null
    private var matchesJob: Job? = null
    internal var suggestionsUpdatedAt: Long = 0L

    /**
     * Compose snapshot state rather than part of uiState, so focus moves recompose without
     * emitting a new HomeUiState; only updateHomeFocus can write it.
     */
    internal var homeFocus: HomeFocusState by mutableStateOf(HomeFocusState())
        private set

    constructor(authRepository: AuthRepository, catalogRepository: CatalogRepository, panelRepository: PanelRepository, footballRepository: FootballRepository) : super() {
        this.authRepository = authRepository
        this.catalogRepository = catalogRepository
        this.panelRepository = panelRepository
        this.footballRepository = footballRepository
        // Seeding from the cache lets the first frame show branding before the network fetch below
        // finishes.
        _uiState = MutableStateFlow(HomeUiState(branding = panelRepository.getCachedOrEmpty().branding))
        uiState = _uiState.asStateFlow()
        viewModelScope.launch { authRepository.observeAccountInfo().collect { account: AccountInfo? -> _uiState.update<HomeUiState>(function = { current: HomeUiState -> current.copy(accountInfo = account) }) } }
        viewModelScope.launch {
            // Forces a network refresh; if it throws, the cached or empty config is used instead.
            val config = runCatching { panelRepository.fetchConfig(forceRefresh = true) }.getOrElse { panelRepository.getCachedOrEmpty() }
            val dismissed = panelRepository.getDismissedGlobalMessage()
            val message = config.globalMessage.trim()
            // The banner shows only for a non-blank message that differs from the dismissed text.
            // For example, "  Promo " trims to "Promo", so it is hidden if "Promo" was dismissed.
            _uiState.update<HomeUiState>(function = { current: HomeUiState -> current.copy(branding = config.branding, globalMessage = message, showGlobalMessage = message.isNotBlank() && message != dismissed) })
        }
        loadMatches()
    }

    internal fun updateHomeFocus(focus: HomeFocusState) {
        homeFocus = focus
    }

    fun loadMatches() {
        // A call made while a load runs does nothing; once the job finishes, a new load can start.
        if (matchesJob?.isActive == true) return
        matchesJob = viewModelScope.launch {
            // Loading is shown only when there is no Success yet, so a reload keeps the current
            // list visible.
            _uiState.update<HomeUiState>(function = { current: HomeUiState ->
                if (current.matchesState is UiState.Success) {
                    current
                } else {
                    current.copy(matchesState = UiState.Loading)
                }
            })
            // Featured match is the first LIVE one, else the first UPCOMING one, else the first
            // match. [UPCOMING A, LIVE B] picks B; an empty list gives a null featured match and
            // the Empty state.
            runCatching { footballRepository.getTodayMatches() }.onSuccess { matches: List<FootballMatch> ->
                val featured = matches.firstOrNull { it.playStatus == MatchPlayStatus.LIVE }
                    ?: matches.firstOrNull { it.playStatus == MatchPlayStatus.UPCOMING }
                    ?: matches.firstOrNull()
                _uiState.update<HomeUiState>(function = { current: HomeUiState ->
                    current.copy(featuredMatch = featured, matchesState = if (matches.isEmpty()) UiState.Empty else UiState.Success(matches))
                })
            }.onFailure { error: Throwable ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown above so a cancelled job never shows an error. Other
                // failures show Error only when nothing has loaded yet, using a fallback text when
                // the exception has no message.
                _uiState.update<HomeUiState>(function = { current: HomeUiState ->
                    if (current.matchesState is UiState.Success) {
                        current
                    } else {
                        current.copy(matchesState = UiState.Error(error.message ?: "Falha ao carregar jogos"))
                    }
                })
            }
        }
    }

    fun loadHome(force: Boolean = false) { if (homeJob?.isActive == true) return
        // Same single-job guard as loadMatches, but the work runs on the IO dispatcher.
        homeJob = viewModelScope.launch(context = Dispatchers.IO) { loadHomeState(force) } }

    fun dismissGlobalMessage() {
        // Saves the current text so the check in the constructor hides this same message when it
        // is fetched again.
        panelRepository.dismissGlobalMessage(_uiState.value.globalMessage)
        _uiState.update<HomeUiState>(function = { current: HomeUiState -> current.copy(showGlobalMessage = false) })
    }

    /** Loads the home shelves on resume; the five-minute suggestion cache makes repeats cheap. */
    fun pollConnection() = loadHome()

    /** Reloads the shelves once the suggestion cache has expired, unless the last load failed. */
    fun tickWatchdog(now: Long) {
        // While suggestionsUpdatedAt is still 0L, any now of at least 300000 passes the time
        // check.
        if (now - suggestionsUpdatedAt >= 300_000L && _uiState.value.homeError.isBlank()) loadHome()
    }

    /**
     * Unlike loadHome there is no job guard, so overlapping calls each launch their own refresh.
     */
    fun refreshCatalog(silent: Boolean = false) { viewModelScope.launch { refreshCatalogState(silent) } }

    fun logout(onLoggedOut: Function0<Unit>) {
        viewModelScope.launch {
            // onLoggedOut runs only after logout() returns, inside viewModelScope.
            authRepository.logout()
            onLoggedOut()
        }
    }
}
