/*
 * The football screen's view model: today's matches with a competition filter, channel search,
 * preview and opening for a broadcaster, and the data the schedule dialog needs. withMatches
 * derives the match-list part of the state from a new match list and keeps every channel field as
 * it was.
 */
package com.belbenix.multiplayer.ui.football

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.data.repository.FootballRepository
import com.belbenix.multiplayer.data.repository.WatchAppointmentRules
import com.belbenix.multiplayer.data.repository.WatchAppointmentStore
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Rebuilds the match list state; the selected competition is kept only if it still exists.
fun FootballUiState.withMatches(matches: List<FootballMatch>): FootballUiState {
    // Keeps each competition once, in order of first appearance.
    val competitions = matches.map(FootballMatch::competition).distinct()
    // For example, if "Cup" was selected and the matches cover only "League", this gives null, so
    // the filter resets and all matches show.
    val selected = selectedCompetition?.takeIf(competitions::contains)
    return copy(
        matchesState = if (matches.isEmpty()) UiState.Empty else UiState.Success(matches),
        competitions = competitions,
        selectedCompetition = selected,
        filteredMatches = matches.filter { selected == null || it.competition == selected }
    )
}

class FootballViewModel(
    private val footballRepository: FootballRepository,
    private val catalogRepository: CatalogRepository,
    private val authRepository: AuthRepository,
    val playerManager: PlayerManager,
    val appointments: WatchAppointmentStore
) : ViewModel() {
    private val _uiState = MutableStateFlow(FootballUiState())
    val uiState: StateFlow<FootballUiState> = _uiState.asStateFlow()

    private var matchesJob: Job? = null

    init {
        loadMatches()
    }

    fun loadMatches() {
        // A second call while a load is still running is ignored, so no two fetches race to write
        // matchesState.
        if (matchesJob?.isActive == true) return
        matchesJob = viewModelScope.launch {
            // Matches already shown stay visible while refreshing or after a failed refresh
            _uiState.update { state ->
                if (state.matchesState is UiState.Success) state else state.copy(matchesState = UiState.Loading, channelError = null)
            }
            runCatching { footballRepository.getTodayMatches() }
                .onSuccess { matches -> _uiState.update { it.withMatches(matches) } }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // After a failed refresh, a list already loaded is kept as it is, so the error
                    // only shows when nothing has been loaded yet.
                    _uiState.update { state ->
                        if (state.matchesState is UiState.Success) state else {
                            // A throwable with no message falls back to a fixed text, so the error
                            // state always has a message.
                            state.copy(matchesState = UiState.Error(throwable.message ?: "Falha ao carregar jogos"))
                        }
                    }
                }
        }
    }

    fun selectCompetition(competition: String?) {
        // The filter always runs over the full loaded list, never over filteredMatches. Before the
        // first successful load this is empty, so the filtered list is empty too.
        val matches = (_uiState.value.matchesState as? UiState.Success)?.data.orEmpty()
        _uiState.update {
            it.copy(
                selectedCompetition = competition,
                filteredMatches = filter(matches, competition)
            )
        }
    }

    fun findChannels(name: String) {
        viewModelScope.launch {
            // The old results are cleared before the fetch, so a new query never shows the list
            // from the previous one.
            _uiState.update { it.copy(openingChannel = true, channelError = null, broadcaster = name, candidates = emptyList()) }
            runCatching {
                catalogRepository.getLiveChannels()
                    .filter { WatchAppointmentRules.matches(it.name, name) }
                    .distinctBy { it.id }
            }.onSuccess { channels ->
                _uiState.update {
                    it.copy(
                        openingChannel = false,
                        candidates = channels,
                        channelError = if (channels.isEmpty()) "Nenhum canal encontrado para $name." else null
                    )
                }
            }.onFailure { throwable ->
                _uiState.update { it.copy(openingChannel = false, channelError = throwable.message) }
            }
        }
    }

    fun previewChannel(channel: LiveChannel) {
        viewModelScope.launch {
            runCatching {
                // Access is checked before credentials are read. A denied account gets the update
                // message even when credentials are stored.
                if (authRepository.accessDenied()) throw IllegalStateException("Atualize seu acesso.")
                val credentials = authRepository.getStoredCredentials() ?: throw IllegalStateException("Acesso indisponível")
                playerManager.play(
                    PlaybackRequest(
                        contentId = channel.id,
                        contentType = ContentType.LIVE,
                        title = channel.name,
                        streamExtension = channel.streamExtension,
                        directSource = channel.directSource
                    ),
                    credentials
                )
            }.onFailure { throwable -> _uiState.update { it.copy(channelError = throwable.message) } }
        }
    }

    /**
     * onOpened runs only after play returns, and never when credentials or the channel are
     * missing. Exceptions from the repository or the player are not caught here.
     */
    fun openChannel(channelName: String, onOpened: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(openingChannel = true, channelError = null) }
            val credentials = authRepository.getStoredCredentials() ?: run {
                _uiState.update { it.copy(openingChannel = false, channelError = "Sessão inválida. Faça login novamente.") }
                return@launch
            }
            val channel = catalogRepository.findLiveChannelByName(channelName) ?: run {
                _uiState.update { it.copy(openingChannel = false, channelError = "Canal \"$channelName\" não encontrado na sua lista.") }
                return@launch
            }
            playerManager.play(
                PlaybackRequest(
                    contentId = channel.id,
                    contentType = ContentType.LIVE,
                    title = channel.name,
                    streamExtension = channel.streamExtension,
                    directSource = channel.directSource
                ),
                credentials
            )
            _uiState.update { it.copy(openingChannel = false) }
            onOpened()
        }
    }

    /**
     * A channel is kept when its name matches any channel listed for the match. Each id appears at
     * most once in the result.
     */
    suspend fun scheduleChannels(match: FootballMatch): List<LiveChannel> {
        return catalogRepository.getLiveChannels()
            .filter { channel ->
                match.channels.any { WatchAppointmentRules.matches(channel.name, it.name) }
            }
            .distinctBy { it.id }
    }

    /**
     * This gives the first value of the stored credentials, or an empty string when none are
     * stored.
     */
    suspend fun scheduleOwner(): String = authRepository.getStoredCredentials()?.first.orEmpty()

    /**
     * A null or blank competition means no filter. For example, with matches from two competitions
     * and competition = "", both are kept.
     */
    private fun filter(matches: List<FootballMatch>, competition: String?): List<FootballMatch> =
        if (competition.isNullOrBlank()) matches else matches.filter { it.competition == competition }

}
