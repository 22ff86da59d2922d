/*
 * Drives the live TV screen: it loads categories, then the channels of the selected category,
 * filters them by the search query, and loads a short EPG for whichever channel has focus. Every
 * step writes into one LiveUiState flow. Loading, EPG, variant and playback work each run in their
 * own job, which is cancelled and replaced so only the newest request of each kind updates state.
 * On the first channel load it restores the stored last channel, switching category if needed,
 * unless openChannel or a category pick came first. PlayerManager calls the fallback lambda back
 * when a live stream fails, to pick another quality variant.
 */
package com.belbenix.multiplayer.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.multiplayer.core.live.LastLiveChannelResolver
import com.belbenix.multiplayer.core.live.LiveChannelClickHandler
import com.belbenix.multiplayer.core.live.LiveResolutionHelper
import com.belbenix.multiplayer.core.player.PlayerManager
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.core.util.toAppError
import com.belbenix.multiplayer.data.repository.AuthRepository
import com.belbenix.multiplayer.data.repository.CatalogRepository
import com.belbenix.multiplayer.domain.model.CatalogIds
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Registers its fallback lambda with the shared PlayerManager for as long as this instance lives.
 */
class LiveViewModel(
    internal val catalogRepository: CatalogRepository,
    internal val authRepository: AuthRepository,
    private val playerManager: PlayerManager,
) : ViewModel() {
    private var epgJob: Job? = null
    private var loadJob: Job? = null
    private var playJob: Job? = null
    /**
     * One-shot id from openChannel; loadChannels plays it if it is in the loaded list, then clears
     * it whether or not it was found.
     */
    private var requestedChannel: String? = null
    /**
     * Once true, loadChannels no longer restores the stored last channel; the first channel load,
     * openChannel and every category selection set it.
     */
    private var restoredLastChannel = false
    private var variantsJob: Job? = null
    private val _uiState = MutableStateFlow(LiveUiState())
    val uiState: StateFlow<LiveUiState> = _uiState.asStateFlow()
    /**
     * One slot of extra buffer lets tryEmit succeed while one event waits for a slow collector;
     * with no collector at all the event is simply dropped.
     */
    private val _openFullscreen = MutableSharedFlow<LiveChannel>(extraBufferCapacity = 1)
    val openFullscreen: SharedFlow<LiveChannel> = _openFullscreen.asSharedFlow()
    /**
     * Unfiltered channels of the displayed category; search and visibleChannel read this list, so
     * changing the query needs no refetch.
     */
    internal var allChannels: List<LiveChannel> = emptyList()
    /**
     * Channels the fallback searches for another quality; it is set to allChannels at playback
     * start and replaced by the full catalog once that fetch returns.
     */
    internal var variants: List<LiveChannel> = emptyList()

    /** Supplies the next available quality when the playing variant fails. */
    private val fallbackHandler: (PlaybackRequest, Set<String>) -> PlaybackRequest? = { failed, excluded ->
        if (authRepository.accessDenied() || !_uiState.value.automaticQuality) null else {
            // Null means no further fallback: access is denied, automatic quality is off, the
            // failed id is not among variants, or nextAvailable finds nothing outside the excluded
            // set.
            val failedChannel = variants.firstOrNull { it.id == failed.contentId }
            val next = failedChannel?.let { LiveResolutionHelper.nextAvailable(it, variants, excluded) }
            if (next != null) {
                // Focus and selection use the visible row so the list highlight stays on what the
                // user sees, while EPG and the returned request use the variant's own id.
                val visible = visibleChannel(next)
                onChannelFocused(visible)
                _uiState.value = _uiState.value.copy(
                    selectionState = _uiState.value.selectionState.copy(selectedChannelId = visible.id, playingChannelId = visible.id),
                )
                loadEpg(next.id)
                next.toPlaybackRequest()
            } else null
        }
    }

    init {
        // Registered before anything loads, so a failing live stream can fall back at once.
        playerManager.liveFallback = fallbackHandler
        viewModelScope.launch {
            // Saves the channel the player is actually playing as the last live channel.
            playerManager.playbackState.collect(PlayerStateCollector(AtomicReference(null), this@LiveViewModel))
        }
        // Starts the chain of categories, then channels, then restore or focus.
        loadCategories()
    }

    fun toggleAutomaticQuality() {
        _uiState.value = _uiState.value.copy(automaticQuality = !_uiState.value.automaticQuality)
    }

    /**
     * Selecting "all" fetches the unfiltered list, so the requested id can be found in any
     * category; the flag keeps the stored last channel from competing with it.
     */
    fun openChannel(id: String) { requestedChannel = id; restoredLastChannel = true; selectCategory("all") }

    fun loadCategories() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                categoriesState = UiState.Loading,
            )
            // The first onFailure rethrows cancellation so the coroutine stops instead of showing
            // an error; the later onFailure sees only other failures.
            runCatching { catalogRepository.getLiveCategories() }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { raw ->
                    val allCategory = CatalogIds.allCategory()
                    // The three built-in categories always come before the server's categories.
                    val categories = listOf(
                        allCategory,
                        CatalogIds.recentCategory(),
                        CatalogIds.favoritesCategory(),
                    ) + raw
                    val current = _uiState.value
                    // An existing selection wins; otherwise the stored category is used only if
                    // the server still lists it and it is not adult. For example, a stored id
                    // missing from raw falls back to the all category.
                    _uiState.value = current.copy(
                        categoriesState = if (categories.isEmpty()) UiState.Empty else UiState.Success(categories),
                        selectedCategoryId = current.selectedCategoryId ?: authRepository.getLastLiveCategory()
                            ?.takeIf { id ->
                                raw.any { category -> category.id == id } &&
                                    !AdultContentGuard.isAdultCategory(
                                        ContentType.LIVE,
                                        id,
                                    )
                            } ?: allCategory.id,
                    )
                    // loadChannels reads the selectedCategoryId written just above, so it must run
                    // after that write.
                    loadChannels()
                }
                .onFailure { throwable -> _uiState.value = _uiState.value.copy(categoriesState = UiState.Error(throwable.toAppError().userMessage)) }
        }
    }

    fun loadChannels() {
        // Cancelling stops a slower fetch for an earlier category from overwriting the newer
        // result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                channelsState = UiState.Loading,
            )
            // "all" becomes a null filter, which means an unfiltered fetch; any other id is passed
            // unchanged.
            val categoryFilter = _uiState.value.selectedCategoryId?.takeUnless { it == "all" }
            runCatching { catalogRepository.getLiveChannels(categoryFilter) }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { fetched ->
                    var initial: LiveChannel? = null
                    var displayed = fetched
                    if (!restoredLastChannel && requestedChannel == null) {
                        val last = authRepository.getLastLiveChannel()
                        initial = LastLiveChannelResolver.resolve(last, displayed)
                        // Example: the selected category is sports and the last channel is in
                        // news. It is not in the fetched list, so all channels are fetched, the
                        // channel is found, the list is narrowed to news, and news becomes the
                        // selected category.
                        if (initial == null && last != null && categoryFilter != null) {
                            var everything = runCatching {
                                catalogRepository.getLiveChannels()
                            }.onFailure { if (it is CancellationException) throw it }
                                .getOrDefault(emptyList())
                            initial = LastLiveChannelResolver.resolve(last, everything)
                            initial?.let { found ->
                                val categoryId = found.categoryId ?: "all"
                                if (categoryId != "all") {
                                    everything = everything.filter { channel -> channel.categoryId == categoryId }
                                }
                                displayed = everything
                                _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId)
                            }
                        }
                        // Set even when nothing was found, so later loads never retry the restore.
                        restoredLastChannel = true
                    }
                    allChannels = displayed
                    val visible = filterChannels(displayed)
                    _uiState.value = _uiState.value.copy(
                        channelsState = if (visible.isEmpty()) UiState.Empty else UiState.Success(visible),
                    )
                    // Plays the restored channel and marks it both selected and playing.
                    initial?.let(::selectChannelInFullscreen)
                    requestedChannel?.let { id ->
                        displayed.firstOrNull { it.id == id }?.let { selectChannelInFullscreen(it) }
                        requestedChannel = null
                    }
                    // Focuses the first row only when nothing has focus; selectCategory clears
                    // focus, so a new category always focuses its first row.
                    visible.firstOrNull()?.takeIf { _uiState.value.focusedChannel == null }?.let(::onChannelFocused)
                }
                .onFailure { throwable -> _uiState.value = _uiState.value.copy(channelsState = UiState.Error(throwable.toAppError().userMessage)) }
        }
    }

    fun selectCategory(categoryId: String) {
        restoredLastChannel = true
        // Entering a non-adult category stops any restricted stream still playing, then locks the
        // guard again.
        AdultContentGuard.enterCategory(ContentType.LIVE, categoryId)
        if (!AdultContentGuard.isAdultCategory(ContentType.LIVE, categoryId)) {
            val active = playerManager.playbackState.value
            if (AdultContentGuard.isRestricted(PlaybackRequest(active.contentId, active.contentType, active.title, null, null))) {
                playerManager.stopPlayback()
            }
            AdultContentGuard.lock()
        }
        // Clearing focusedChannel lets loadChannels focus the first row of the new list.
        _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId, showCategoriesDrawer = false, focusedChannel = null)
        loadChannels()
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        // Filters the cached allChannels again with no network call.
        applyChannelFilter()
    }

    private fun applyChannelFilter() {
        val visible = filterChannels(allChannels)
        _uiState.value = _uiState.value.copy(
            channelsState = if (visible.isEmpty()) UiState.Empty else UiState.Success(visible),
        )
    }

    fun toggleCategoriesDrawer() {
        _uiState.value = _uiState.value.copy(showCategoriesDrawer = !_uiState.value.showCategoriesDrawer)
    }

    fun onChannelFocused(channel: LiveChannel) {
        // Refocusing the same channel is ignored, which avoids a repeat EPG load.
        if (_uiState.value.focusedChannel?.id == channel.id) return
        _uiState.value = _uiState.value.copy(
            focusedChannel = channel,
            selectionState = _uiState.value.selectionState.copy(selectedChannelId = channel.id),
        )
        loadEpg(channel.id)
    }

    fun onChannelClick(channel: LiveChannel) {
        onChannelFocused(channel)

        // Read after focusing, so the click handler sees the clicked channel as already selected.
        val currentState = _uiState.value.selectionState
        val result = LiveChannelClickHandler.handleClick(channel, currentState)

        _uiState.value = _uiState.value.copy(
            selectionState = result.second,
        )

        when (result.first) {
            is LiveChannelClickHandler.ClickResult.OpenFullscreen -> {
                // tryEmit does not suspend; an event that finds the buffer full is dropped.
                _openFullscreen.tryEmit(channel)
            }
            is LiveChannelClickHandler.ClickResult.StartMiniPlayer -> {
                startPlayback(channel)
            }
            LiveChannelClickHandler.ClickResult.Ignored -> Unit
        }
    }

    fun selectChannelInFullscreen(channel: LiveChannel) {
        // The UI state uses the visible row, but playback starts with the channel passed in, which
        // may be a variant.
        val actual = visibleChannel(channel)
        onChannelFocused(actual)
        _uiState.value = _uiState.value.copy(
            selectionState = _uiState.value.selectionState.copy(selectedChannelId = actual.id, playingChannelId = actual.id),
        )
        startPlayback(channel)
    }

    fun toggleFavorite(channel: LiveChannel) {
        // Failures are discarded.
        viewModelScope.launch { runCatching { ToggleChannelFavorite(channel, this@LiveViewModel)(this@launch) } }
    }

    private fun loadEpg(streamId: String) {
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            // Debounce: quick focus moves cancel this job during the delay, so only the last
            // focused channel is fetched and shows Loading.
            delay(300)
            _uiState.value = _uiState.value.copy(
                epgState = UiState.Loading,
            )
            // A failed EPG fetch shows Empty, not an error.
            runCatching { catalogRepository.getShortEpg(streamId) }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { epg -> _uiState.value = _uiState.value.copy(epgState = if (epg.isEmpty()) UiState.Empty else UiState.Success(epg)) }
                .onFailure { _uiState.value = _uiState.value.copy(epgState = UiState.Empty) }
        }
    }

    /**
     * Starts playback of the selected channel and prepares channel variants for quality selection.
     */
    private fun startPlayback(channel: LiveChannel) {
        // Use the currently loaded channel list as variants until the full list arrives.
        variants = allChannels
        _uiState.value = _uiState.value.copy(
            channelVariants = variants,
        )

        // The full list fetch replaces the provisional variants; if it fails, the current
        // allChannels stay.
        variantsJob?.cancel()
        variantsJob = viewModelScope.launch {
            val enriched = runCatching { catalogRepository.getLiveChannels() }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(allChannels)
            variants = enriched
            _uiState.value = _uiState.value.copy(
                channelVariants = enriched,
            )
        }
        // Cancelling the previous play job keeps an older, slower start from overriding the newest
        // channel.
        playJob?.cancel()
        playJob = viewModelScope.launch {
            // Without stored credentials nothing plays, although the selection state was already
            // updated.
            val credentials = authRepository.getStoredCredentials() ?: return@launch
            playerManager.play(channel.toPlaybackRequest(), credentials)
        }
    }

    private fun LiveChannel.toPlaybackRequest() = PlaybackRequest(
        contentId = id,
        contentType = ContentType.LIVE,
        title = name,
        streamExtension = streamExtension,
        directSource = directSource,
    )

    override fun onCleared() {
        // The identity check keeps a handler registered by another instance from being removed.
        if (playerManager.liveFallback === fallbackHandler) playerManager.liveFallback = null
        super.onCleared()
    }

    private fun filterChannels(channels: List<LiveChannel>): List<LiveChannel> {
        // A blank or whitespace-only query shows every visible channel.
        val query = _uiState.value.searchQuery.trim()
        val visible = LiveResolutionHelper.visibleChannels(channels)
        // A visible channel matches when any variant returned by variantsFor has a name that
        // contains the query, ignoring case. For example, "hd" matches a channel whose own name
        // lacks it but one of whose variants is named with HD.
        return if (query.isBlank()) visible else visible.filter { channel ->
            LiveResolutionHelper.variantsFor(channel, channels).any { variant ->
                variant.channel.name.contains(query, ignoreCase = true)
            }
        }
    }

    /** Returns the visible channel matching the given variant, or the variant itself when none matches. */
    private fun visibleChannel(channel: LiveChannel): LiveChannel =
        LiveResolutionHelper.visibleChannels(allChannels)
            .firstOrNull { it.id == channel.id || LiveResolutionHelper.sameChannel(it, channel) }
            ?: channel

}
