/*
 * Drives one ExoPlayer for live channels, on-demand titles and local recordings, turning a
 * PlaybackRequest and a credential pair into a prepared media item. play() runs the access and
 * adult-content checks, bumps playbackGeneration and, on the main looper, resets session state
 * before startPlaybackWithCurrentUrl builds the URL and starts the player. Player errors, ended
 * live streams and stalls seen by the one-second playbackTicker all lead to recoverPlayback. It
 * asks PlaybackRecoveryPolicy for a delayed retry with another extension, then tries liveFallback
 * for live content, and otherwise stops with an error message. The player is rebuilt when the
 * hardware-decoder choice or the live/on-demand buffer profile changes, and after release. The UI
 * observes playbackState, parentalPrompt and qualityChanges.
 */
package com.belbenix.multiplayer.core.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.belbenix.multiplayer.core.network.XtreamUrlBuilder
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.domain.model.AspectMode
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.io.IOException
import java.net.URI

/**
 * recovery is consulted for retry delays, extension indices, stall timeout and exhaustion; it is
 * reset on every new play, retry, stop and release.
 */
class PlayerManager(context: Context, private val recovery: PlaybackRecoveryPolicy = PlaybackRecoveryPolicy()) {
    private val appContext = context.applicationContext
    /**
     * Every Runnable here goes through this main-looper handler: posted play() starts, recovery
     * retries, playbackTicker and progressSaver.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val userAgent = Util.getUserAgent(appContext, "MultiPlayer/1.72")
    /**
     * Shared by every player createPlayer builds, so a rebuild keeps the same headers and 25 s
     * connect and read timeouts; cross-protocol redirects allow http/https hops.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(25_000)
        .setReadTimeoutMs(25_000)
        .setDefaultRequestProperties(
            mapOf(
                "Accept" to "*/*",
                "Connection" to "keep-alive",
                "User-Agent" to userAgent
            )
        )
    /**
     * Arguments are min buffer, max buffer, buffer before first playback and buffer after a
     * rebuffer; the on-demand profile differs only in a 30 s maximum and a 3 s rebuffer threshold.
     */
    private val liveLoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(5_000, 45_000, 1_500, 4_000)
        .build()
    private val vodLoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(5_000, 30_000, 1_500, 3_000)
        .build()
    // Raised while a PIN-protected request waits for unlock; cleared by cancelParentalRequest().
    val parentalPrompt = MutableStateFlow(false)
    /**
     * Compared by identity (===) in startPlaybackWithCurrentUrl and in retry Runnables, so
     * replacing it with a fallback or a new request makes older scheduled starts do nothing.
     */
    private var currentRequest: PlaybackRequest? = null
    private var currentCredentials: Pair<String, String>? = null
    /**
     * Holds a PIN-gated request until allowParentalRequest replays it or cancelParentalRequest
     * drops it.
     */
    private var pendingAdult: Pair<PlaybackRequest, Pair<String, String>>? = null
    /**
     * Read inside the codec selector lambda each time a decoder is chosen; setHardwareAcceleration
     * rebuilds the player so the new value applies at once.
     */
    private var hardwareEnabled = true
    /**
     * Index into resolveExtension's fallback order; set from the recovery action and reset to 0 on
     * play, retry, stop and live fallback.
     */
    private var extensionRetryIndex = 0
    /**
     * Non-null while a recovery restart is pending. The listener then reports buffering, the
     * ticker stops watching for stalls, and recoverPlayback refuses to schedule a second one.
     */
    private var retryTask: Runnable? = null
    /**
     * Whether the user wants playback running; false after a toggle to pause, stop or release,
     * which blocks recovery and stall detection.
     */
    private var playbackRequested = false
    @Volatile
    private var isReleased = false
    private var currentContentType = ContentType.LIVE
    /**
     * Records which load-control profile the current player was built with, so
     * ensurePlayerForContentType rebuilds only on a change.
     */
    private var usingLiveLoadControl = true
    // Bumped on every play/stop/release so stale posted starts and retries are dropped.
    private var playbackGeneration = 0L
    /**
     * Elapsed-realtime start of the current buffering spell, or 0 when not buffering; the ticker
     * turns it into bufferingSeconds and a stall check.
     */
    private var bufferingSince = 0L
    private var lastProgressPosition = 0L
    /**
     * Last time the ticker saw the position advance, or saw playback not being watched; a gap of
     * recovery.stallTimeoutMs triggers recovery.
     */
    private var lastProgressAt = 0L
    /**
     * Content ids of live channels given up on during this session. The set is passed to
     * liveFallback and used to reject repeats, and is cleared when recovery.progress reports
     * stable playback and on new play, retry, stop and release.
     */
    private val failedLiveSources = mutableSetOf<String>()
    /**
     * No replay; with one spare slot, tryEmit drops a notice only when a collector has not yet
     * taken the previous one.
     */
    private val qualityNotices = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val qualityChanges: SharedFlow<String> = qualityNotices

    /**
     * Emits the Portuguese notice shown when recoverPlayback switches to a fallback channel.
     */
    fun notifyQualityChange(channelName: String) {
        qualityNotices.tryEmit("Sinal instável. Trocando para $channelName.")
    }
    var onWatchProgress: WatchProgressCallback? = null
    /**
     * Given the failing request and the failed ids; a returned request is used only if it is LIVE,
     * not already failed and needs no PIN.
     */
    var liveFallback: ((PlaybackRequest, Set<String>) -> PlaybackRequest?)? = null
    var controlsTimeoutSec = 10
    /**
     * Checked on play, on every start attempt, on retry and on recovery; returning true stops
     * playback instead.
     */
    var accessDenied: () -> Boolean = { false }
    /**
     * Set by pauseForMessage and cleared by finishMessage. While it is true, starts keep
     * playWhenReady false and retries, recovery and toggling are suppressed.
     */
    var pausedForMessage = false
        private set

    /**
     * Saves progress every 10 s and reposts itself while the player is live and the content is not
     * LIVE; startProgressSaver removes any earlier post first, so at most one chain runs.
     */
    private val progressSaver = object : Runnable {
        override fun run() {
            persistWatchProgress()
            if (!isReleased && currentContentType != ContentType.LIVE) {
                mainHandler.postDelayed(this, 10_000)
            }
        }
    }

    /**
     * Immutable snapshot for the UI. Each start replaces it wholesale, keeping only aspectMode,
     * and the ticker, listener and recovery paths update it with copy().
     */
    data class PlayerUiState(
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val bufferedPercent: Int = 0,
        val bufferingSeconds: Int = 0,
        val title: String = "",
        val contentId: String = "",
        val contentType: ContentType = ContentType.LIVE,
        val isPlaying: Boolean = false,
        val isBuffering: Boolean = false,
        val isRecovering: Boolean = false,
        val aspectMode: AspectMode = AspectMode.FIT,
        val errorMessage: String? = null
    )

    private val _playbackState = MutableStateFlow(PlayerUiState())
    val playbackState: StateFlow<PlayerUiState> = _playbackState.asStateFlow()

    /**
     * Attached to every player createPlayer builds and detached before each release. isBuffering
     * stays true while a retry is pending, and READY clears both isRecovering and any error
     * message.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            _playbackState.value = _playbackState.value.copy(
                isPlaying = player.isPlaying,
                isBuffering = playbackState == Player.STATE_BUFFERING || retryTask != null,
                isRecovering = _playbackState.value.isRecovering && playbackState != Player.STATE_READY,
                errorMessage = if (playbackState == Player.STATE_READY) null else _playbackState.value.errorMessage
            )
            // Reports completion with position equal to duration; for a live stream, ENDED means
            // the feed dropped, so it is treated as an interruption.
            if (playbackState == Player.STATE_ENDED) {
                persistWatchProgress(completed = true)
                if (currentContentType == ContentType.LIVE && currentRequest != null) {
                    recoverPlayback("O sinal ao vivo foi interrompido.")
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _playbackState.value = _playbackState.value.copy(isPlaying = isPlaying)
            // Any pause, stall or stop that ends playing saves on-demand progress immediately.
            if (!isPlaying) persistWatchProgress()
        }

        override fun onPlayerError(error: PlaybackException) = handlePlaybackError(error)
    }

    /**
     * Compose state so the view rebinds when a rebuild swaps the instance; the first player uses
     * the live profile.
     */
    var player by mutableStateOf(createPlayer(true))
        private set

    /**
     * With hardware disabled, the selector keeps only software-only decoders. Decoder fallback
     * lets the renderer move to the next decoder when one fails to initialise, and
     * DefaultLoadErrorHandlingPolicy(5) sets the minimum load retry count to 5 before a load error
     * surfaces.
     */
    private fun createPlayer(forLive: Boolean): ExoPlayer {
        val renderersFactory = DefaultRenderersFactory(appContext)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                MediaCodecSelector.DEFAULT
                    .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    .let { decoders -> if (hardwareEnabled) decoders else decoders.filter { it.softwareOnly } }
            }

        val httpFactory = DefaultDataSource.Factory(appContext, httpDataSourceFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(httpFactory)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(5))

        return ExoPlayer.Builder(appContext, renderersFactory).setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(if (forLive) liveLoadControl else vodLoadControl)
            .build().apply {
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_OFF
            addListener(playerListener)
        }
    }

    /** Property form of setHardwareAcceleration, for the settings collector in AppContainer. */
    var hardwareAcceleration: Boolean
        get() = hardwareEnabled
        /**
         * The property setter would otherwise compile to the same JVM signature as
         * setHardwareAcceleration(Boolean).
         */
        @JvmName("applyHardwareAcceleration") set(value) = setHardwareAcceleration(value)

    /**
     * Rebuilds the player and replays the current request through play(). Example: a movie at 95
     * 000 ms replays with resumePositionMs = 95 000 and seeks there; a live request ignores the
     * position. Play reruns the access and PIN checks.
     */
    fun setHardwareAcceleration(enabled: Boolean) {
        if (hardwareEnabled == enabled) return
        hardwareEnabled = enabled
        // A released player is rebuilt by the next play with the new choice.
        if (isReleased) return
        // Captured before release, because the released player can no longer report a position.
        val position = player.currentPosition.coerceAtLeast(0L)
        val request = currentRequest
        val credentials = currentCredentials
        player.removeListener(playerListener)
        player.release()
        player = createPlayer(usingLiveLoadControl)
        if (request != null && credentials != null) play(request.copy(resumePositionMs = position), credentials)
    }


    /**
     * Rebuilds only when the live/on-demand profile changes or the player was released. It keeps
     * the old playWhenReady, or plays when coming back from release.
     */
    private fun ensurePlayerForContentType(contentType: ContentType) {
        val wantsLiveControl = contentType == ContentType.LIVE
        if (wantsLiveControl == usingLiveLoadControl && !isReleased) return
        val shouldPlay = if (isReleased) true else player.playWhenReady
        if (!isReleased) {
            player.removeListener(playerListener)
            player.release()
        }
        isReleased = false
        usingLiveLoadControl = wantsLiveControl
        player = createPlayer(wantsLiveControl)
        player.playWhenReady = shouldPlay
    }

    /**
     * Brings back a released player with the live profile; ensurePlayerForContentType may rebuild
     * it again right after for on-demand content.
     */
    private fun ensurePlayerReady() {
        if (!isReleased) return
        isReleased = false
        usingLiveLoadControl = true
        player = createPlayer(true)
    }

    /**
     * Entry point for every new item; may run the actual start later on the main looper.
     */
    fun play(request: PlaybackRequest, credentials: Pair<String, String>) {
        if (accessDenied()) { stopPlayback(); return }
        AdultContentGuard.onPlaybackSelected(request)
        // A PIN-gated request stops current playback without relocking and waits; pendingAdult is
        // set after stopPlayback because stopPlayback clears it and the prompt.
        if (AdultContentGuard.requiresPin(request)) {
            stopPlayback(lockAdult = false)
            pendingAdult = request to credentials
            parentalPrompt.value = true
            return
        }
        // The captured generation lets a posted start be dropped if another play, stop or release
        // ran before it.
        playbackGeneration += 1
        val generation = playbackGeneration
        val start = start@{
            if (generation != playbackGeneration) return@start
            cancelRetry()
            // Runs while currentRequest and the media item still belong to the outgoing title, so
            // its progress is saved before both are replaced.
            persistWatchProgress()
            ensurePlayerReady()
            currentRequest = request
            currentCredentials = credentials
            currentContentType = request.contentType
            recovery.reset()
            failedLiveSources.clear()
            playbackRequested = true
            extensionRetryIndex = 0
            ensurePlayerForContentType(request.contentType)
            startPlaybackWithCurrentUrl(request = request, preservePosition = false, recovering = false)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) start() else mainHandler.post { start() }
    }
    /**
     * Both the first start and every retry funnel here, using whatever extensionRetryIndex
     * currently selects.
     */
    private fun startPlaybackWithCurrentUrl(request: PlaybackRequest, preservePosition: Boolean, recovering: Boolean) {
        // A request superseded by play or by a live fallback must not start.
        if (currentRequest !== request || isReleased) return
        if (accessDenied()) { stopPlayback(); return }
        // Stall timers restart from this attempt, so time spent before it is not counted against
        // recovery.stallTimeoutMs.
        bufferingSince = SystemClock.elapsedRealtime()
        lastProgressAt = bufferingSince
        lastProgressPosition = 0L
        val credentials = currentCredentials ?: return
        val playbackUrl = buildPlaybackUrl(request, credentials, extensionRetryIndex)
        val mediaItem = buildMediaItem(playbackUrl, resolveExtension(request, extensionRetryIndex)).buildUpon()
            .setMediaId("${request.contentType}:${request.contentId}")
            .build()
        // Retries resume where the UI last was, but only for the same content. Example: a retry of
        // movie 7 at 42 000 ms restarts at 42 000; a fallback to another channel uses that
        // request's resumePositionMs.
        val startPosition = if (preservePosition && _playbackState.value.contentId == request.contentId && _playbackState.value.contentType == request.contentType) {
            _playbackState.value.positionMs
        } else {
            request.resumePositionMs
        }
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(mediaItem)
        // Live streams are never seeked.
        if (startPosition > 0 && request.contentType != ContentType.LIVE) {
            player.seekTo(startPosition)
        }
        // Read before the state is replaced below, so the user's aspect choice survives the reset.
        val nextAspectMode = _playbackState.value.aspectMode
        player.prepare()
        // A start during a user pause or a message overlay prepares the item without playing it.
        player.playWhenReady = playbackRequested && !pausedForMessage
        applyVideoScalingMode(nextAspectMode)
        startProgressSaver()
        // Removing before posting keeps a single ticker chain running.
        mainHandler.removeCallbacks(playbackTicker)
        mainHandler.postDelayed(playbackTicker, 1_000)

        // Fresh state clears the duration, error and buffering counter of the previous attempt.
        _playbackState.value = PlayerUiState(
            positionMs = startPosition,
            title = request.title,
            contentId = request.contentId,
            contentType = request.contentType,
            isPlaying = player.isPlaying,
            isBuffering = true,
            isRecovering = recovering,
            aspectMode = nextAspectMode
        )
    }

    /**
     * Explicit MIME types choose the HLS, DASH or progressive path whatever the URL looks like.
     * "m3u" is treated as HLS, and a null or unknown extension leaves the type for ExoPlayer to
     * infer.
     */
    private fun buildMediaItem(url: String, extension: String?): MediaItem {
        val builder = MediaItem.Builder().setUri(url)
        when (extension?.lowercase()) {
            "m3u8" -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            "ts" -> builder.setMimeType(MimeTypes.VIDEO_MP2T)
            "mp4" -> builder.setMimeType(MimeTypes.VIDEO_MP4)
            "mkv" -> builder.setMimeType(MimeTypes.VIDEO_MATROSKA)
            "mpd" -> builder.setMimeType(MimeTypes.APPLICATION_MPD)
            "m3u" -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        return builder.build()
    }

    /**
     * A file: source must sit directly in the recordings directory, compared via canonical paths;
     * otherwise require throws IllegalArgumentException. It is returned unchanged and credentials
     * go unused. Every other source goes through XtreamUrlBuilder.
     */
    private fun buildPlaybackUrl(request: PlaybackRequest, credentials: Pair<String, String>, extensionIndex: Int): String {
        request.directSource?.takeIf { it.startsWith("file:") }?.let { source ->
            val file = File(URI(source))
            val recordings = (appContext.getExternalFilesDir("recordings") ?: File(appContext.filesDir, "recordings")).canonicalFile
            require(file.canonicalFile.parentFile == recordings)
            return source
        }
        val resolvedExtension = resolveExtension(request, extensionIndex)
        return XtreamUrlBuilder.resolvePlaybackUrl(credentials.first, credentials.second, request.contentId, request.contentType, resolvedExtension, request.directSource)
    }

    /**
     * Direct sources use the declared extension or one guessed from the URL. Other sources walk a
     * fallback list with the declared extension first and duplicates removed. Example: live with
     * "ts" gives [ts, m3u8], and index 5 is clamped to the last entry, m3u8; on-demand with no
     * extension gives [mp4, mkv, m3u8].
     */
    private fun resolveExtension(request: PlaybackRequest, extensionIndex: Int): String? {
        return if (!request.directSource.isNullOrBlank()) {
            request.streamExtension ?: guessExtensionFromUrl(request.directSource)
        } else {
            val fallbackOrder = when (request.contentType) {
                ContentType.LIVE -> listOfNotNull(request.streamExtension?.takeIf { it.isNotBlank() }, "m3u8", "ts").distinct()
                else -> listOfNotNull(request.streamExtension?.takeIf { it.isNotBlank() }, "mp4", "mkv", "m3u8").distinct()
            }
            fallbackOrder.getOrNull(extensionIndex.coerceAtMost(fallbackOrder.lastIndex))
        }
    }

    /**
     * Example: ".../123.m3u8?token=a" gives "m3u8". With no usable dot the remainder holds '/' or
     * ':' and fails the letter-or-digit check, so null is returned.
     */
    private fun guessExtensionFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val extension = url.substringBefore('?').substringAfterLast('.')
        return extension.takeIf { it.length in 2..5 && it.all(Char::isLetterOrDigit) }
    }
    /**
     * Only a current LIVE request with credentials yields a source. Restricted titles get an
     * "[18+]" prefix, and the URL is forced to the "ts" extension at index 0.
     */
    fun recordingSource(): Pair<String, String>? {
        val request = currentRequest ?: return null
        if (request.contentType != ContentType.LIVE) return null
        val credentials = currentCredentials ?: return null
        val title = if (AdultContentGuard.isRestricted(request)) "[18+] ${request.title}" else request.title
        return title to buildPlaybackUrl(request.copy(streamExtension = "ts"), credentials, 0)
    }

    /**
     * Same URL rule as recordingSource, for any channel rather than the one playing.
     */
    fun recordingSourceFor(channel: LiveChannel, credentials: Pair<String, String>): String = buildPlaybackUrl(
        PlaybackRequest(channel.id, ContentType.LIVE, channel.name, streamExtension = "ts", directSource = channel.directSource),
        credentials,
        0
    )

    /**
     * The file must be a regular file directly inside the recordings directory, or require throws.
     * It plays as a MOVIE with a "recording:" id so progress is saved, and the empty credentials
     * are never used because buildPlaybackUrl returns the file URI first.
     */
    @Throws(IOException::class)
    fun playRecording(file: File, title: String) {
        val recordings = (appContext.getExternalFilesDir("recordings") ?: File(appContext.filesDir, "recordings")).canonicalFile
        require(file.canonicalFile.parentFile == recordings && file.isFile)
        play(PlaybackRequest("recording:${file.name}", ContentType.MOVIE, title, streamExtension = "ts", directSource = file.toURI().toString()), "" to "")
    }

    /** playRecording for a file:// URI, returning a status text for the UI instead of throwing. */
    fun playDownloaded(title: String, uri: String): String =
        runCatching { playRecording(File(URI(uri)), title) }.fold({ "Reproduzindo gravação." }, { "Não foi possível reproduzir a gravação." })

    /**
     * Returns whether something was set to play, for the caller to pass back to
     * finishMessage(resume). Any pending retry is cancelled, so finishMessage must restart a
     * stopped player itself.
     */
    fun pauseForMessage(): Boolean {
        val wasPlaying = player.playWhenReady && player.mediaItemCount > 0
        pausedForMessage = true
        cancelRetry()
        player.pause()
        _playbackState.value = _playbackState.value.copy(isPlaying = false, isBuffering = false, bufferingSeconds = 0)
        return wasPlaying
    }

    /**
     * pausedForMessage is cleared even when not resuming. An errored, idle or ended-live player is
     * restarted at the preserved position as a recovery; otherwise it just plays.
     */
    fun finishMessage(resume: Boolean) {
        pausedForMessage = false
        if (!resume || isReleased || player.mediaItemCount == 0) return
        if (player.playerError != null || player.playbackState == Player.STATE_IDLE || (currentContentType == ContentType.LIVE && player.playbackState == Player.STATE_ENDED)) {
            currentRequest?.let { startPlaybackWithCurrentUrl(it, preservePosition = true, recovering = true) }
        } else {
            player.play()
        }
    }

    /**
     * Flips the user's intent. Pausing cancels a pending retry and tells recovery playback is
     * unstable; resuming an errored, idle or ended player goes through retryPlayback, which resets
     * the recovery policy.
     */
    fun togglePlayPause() {
        if (pausedForMessage || isReleased) return
        playbackRequested = !playbackRequested
        if (!playbackRequested) {
            cancelRetry()
            recovery.unstable()
            player.pause()
            _playbackState.value = _playbackState.value.copy(isBuffering = false, isRecovering = false)
        } else if (player.playerError != null || player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            retryPlayback()
        } else {
            player.play()
        }
    }

    fun seekForward() {
        if (currentContentType != ContentType.LIVE) {
            // Not clamped to the duration here.
            player.seekTo(player.currentPosition + SEEK_INTERVAL_MS)
        }
    }

    fun seekBackward() {
        if (currentContentType != ContentType.LIVE) {
            player.seekTo((player.currentPosition - SEEK_INTERVAL_MS).coerceAtLeast(0L))
        }
    }

    /**
     * The mode is stored even when the player is released, and startPlaybackWithCurrentUrl
     * reapplies it on the next start.
     */
    fun setAspectMode(mode: AspectMode) { applyVideoScalingMode(mode); _playbackState.value = _playbackState.value.copy(aspectMode = mode) }

    /**
     * FIT and FILL map to scale-to-fit; CROP and ZOOM map to scale-to-fit-with-cropping.
     */
    private fun applyVideoScalingMode(mode: AspectMode) { if (isReleased) return; player.setVideoScalingMode(when (mode) { AspectMode.FIT, AspectMode.FILL -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT; AspectMode.CROP, AspectMode.ZOOM -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING }) }
    /**
     * Bumps the generation first so posted starts and retry Runnables already queued do nothing.
     * lockAdult is passed to AdultContentGuard, and play's PIN path passes false.
     */
    fun stopPlayback(lockAdult: Boolean = true) {
        playbackGeneration += 1
        playbackRequested = false; AdultContentGuard.onPlaybackStopped(lockAdult); cancelParentalRequest()
        cancelRetry()
        mainHandler.removeCallbacks(playbackTicker)
        persistWatchProgress()
        stopProgressSaver()
        // After release there is no player to touch; only the UI state is reset.
        if (isReleased) { _playbackState.value = PlayerUiState(); return }
        runCatching { player.stop(); player.clearMediaItems() }
        currentRequest = null; currentCredentials = null; recovery.reset(); failedLiveSources.clear(); extensionRetryIndex = 0
        _playbackState.value = PlayerUiState()
    }

    fun currentPlaybackRequest(): PlaybackRequest? = currentRequest
    fun cancelParentalRequest() { pendingAdult = null; parentalPrompt.value = false }
    /**
     * Unlocks the guard, clears the prompt and replays the stashed request through play(), which
     * runs its checks again.
     */
    fun allowParentalRequest() { pendingAdult?.also { (request, credentials) -> AdultContentGuard.unlock(); cancelParentalRequest(); play(request, credentials) } }
    /**
     * User-triggered retry: starts again from the first extension with a fresh policy and the
     * preserved position, without the recovering flag.
     */
    fun retryPlayback() {
        cancelRetry()
        val request = currentRequest ?: return
        if (accessDenied()) { stopPlayback(); return }
        recovery.reset()
        failedLiveSources.clear()
        playbackRequested = true
        extensionRetryIndex = 0
        startPlaybackWithCurrentUrl(request, preservePosition = true, recovering = false)
    }

    /**
     * Progress is saved before isReleased is set, because persistWatchProgress skips work once
     * released. Repeat calls return early, and the next play rebuilds the player through
     * ensurePlayerReady.
     */
    fun release() {
        playbackGeneration += 1
        playbackRequested = false
        cancelRetry()
        mainHandler.removeCallbacks(playbackTicker)
        persistWatchProgress()
        stopProgressSaver()
        if (isReleased) return
        isReleased = true
        player.removeListener(playerListener)
        player.release()
        currentRequest = null
        currentCredentials = null
        recovery.reset()
        failedLiveSources.clear()
        _playbackState.value = PlayerUiState()
    }

    /**
     * Groups error codes into Portuguese messages; every error goes to recoverPlayback, and the
     * message is shown only if on-demand recovery gives up.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        val message = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "Falha de conexão com o stream."
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Tempo de reprodução esgotado."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED -> "Erro ao decodificar o conteúdo."
            else -> "Não foi possível reproduzir o conteúdo."
        }
        recoverPlayback(message)
    }

    private fun recoverPlayback(reason: String) {
        // Skips when paused, not wanted, released, or when a retry is already pending, so errors
        // and stalls never stack retries.
        if (pausedForMessage || !playbackRequested || isReleased || retryTask != null) return
        val request = currentRequest ?: return
        if (accessDenied()) { stopPlayback(); return }
        val now = SystemClock.elapsedRealtime()
        // Mirrors the size of resolveExtension's list; a direct source counts as 1. Example: live
        // with "m3u8" gives [m3u8, m3u8, ts].distinct(), which has 2 entries.
        val sourceCount = if (!request.directSource.isNullOrBlank()) 1 else {
            request.streamExtension?.takeIf { it.isNotBlank() }?.let(::listOf).orEmpty().plus(
                if (request.contentType == ContentType.LIVE) listOf("m3u8", "ts") else listOf("mp4", "mkv", "m3u8")
            ).distinct().size
        }
        val action = recovery.next(now, extensionRetryIndex, sourceCount)
        if (action != null) { extensionRetryIndex = action.extensionIndex; scheduleRecovery(request, action.delayMs); return }
        // Live only, while the policy is not exhausted: the failing channel is marked failed and
        // liveFallback may propose another.
        val fallback = if (request.contentType == ContentType.LIVE && !recovery.exhausted(now)) {
            failedLiveSources += request.contentId
            liveFallback?.invoke(request, failedLiveSources.toSet())?.takeIf { it.contentType == ContentType.LIVE && it.contentId !in failedLiveSources && !AdultContentGuard.requiresPin(it) }
        } else null
        if (fallback != null) {
            // The swap updates currentRequest before scheduling, so the retry Runnable's identity
            // check matches the fallback.
            currentRequest = fallback; extensionRetryIndex = 0; recovery.sourceChanged()
            notifyQualityChange(fallback.title)
            _playbackState.value = _playbackState.value.copy(title = fallback.title, contentId = fallback.contentId)
            scheduleRecovery(fallback, 1_000)
            return
        }
        // Giving up ends the ticker chain and shows a fixed message for live content, or the
        // reason plus a resume hint for on-demand.
        player.stop()
        mainHandler.removeCallbacks(playbackTicker)
        _playbackState.value = _playbackState.value.copy(
            isPlaying = false, isBuffering = false, isRecovering = false,
            errorMessage = if (request.contentType == ContentType.LIVE) "Não foi possível recarregar o canal. Verifique a conexão e tente novamente ou escolha outro canal." else "$reason Tente novamente para continuar de onde parou."
        )
    }

    private fun scheduleRecovery(request: PlaybackRequest, delayMs: Long) {
        // Snapshots a READY on-demand position so the restart with preservePosition resumes there.
        if (request.contentType != ContentType.LIVE && player.playbackState == Player.STATE_READY) _playbackState.value = _playbackState.value.copy(positionMs = player.currentPosition.coerceAtLeast(0))
        player.stop(); bufferingSince = 0L; recovery.unstable()
        _playbackState.value = _playbackState.value.copy(isPlaying = false, isBuffering = true, isRecovering = true, errorMessage = null)
        val generation = playbackGeneration
        retryTask = Runnable {
            retryTask = null
            // retryTask is cleared first so later failures can schedule again. The start is
            // skipped if the request, generation, release, intent or message pause changed
            // meanwhile.
            if (currentRequest === request && generation == playbackGeneration && !isReleased && playbackRequested && !pausedForMessage) startPlaybackWithCurrentUrl(request, preservePosition = true, recovering = true)
        }.also { mainHandler.postDelayed(it, delayMs) }
    }

    private fun cancelRetry() { retryTask?.let(mainHandler::removeCallbacks); retryTask = null }

    fun seekTo(positionMs: Long) {
        if (currentContentType != ContentType.LIVE) {
            // An unknown duration is negative and becomes 0, pinning every seek to 0. Example:
            // duration 7 200 000 and target 8 000 000 gives 7 200 000.
            player.seekTo(positionMs.coerceIn(0, player.duration.coerceAtLeast(0)))
        }
    }

    private fun startProgressSaver() {
        mainHandler.removeCallbacks(progressSaver)
        if (currentContentType != ContentType.LIVE) mainHandler.postDelayed(progressSaver, 10_000)
    }

    /**
     * Runs once per second while a request is current and no error is shown. It updates position,
     * duration, buffer level and buffering seconds, and feeds progress or instability to the
     * recovery policy.
     */
    private val playbackTicker = object : Runnable {
        override fun run() {
            if (isReleased || currentRequest == null) return
            val endedLive = currentContentType == ContentType.LIVE && player.playbackState == Player.STATE_ENDED
            // Watching stops while paused, during a pending retry, after an error, or at the
            // natural end of on-demand content. An ended live stream is still watched, so its
            // frozen position trips the stall check.
            val shouldWatch = playbackRequested && !pausedForMessage && retryTask == null && _playbackState.value.errorMessage == null && !(!endedLive && player.playbackState == Player.STATE_ENDED)
            val buffering = shouldWatch && player.playbackState == Player.STATE_BUFFERING
            val now = SystemClock.elapsedRealtime()
            // Example: buffering first seen at 100 000 ms and still buffering at 103 500 gives
            // bufferingMs 3 500 and bufferingSeconds 3.
            if (!buffering) bufferingSince = 0L else if (bufferingSince == 0L) bufferingSince = now
            val bufferingMs = if (bufferingSince > 0L) now - bufferingSince else 0L
            val position = player.currentPosition.coerceAtLeast(0L)
            val progressed = shouldWatch && player.isPlaying && position > lastProgressPosition
            // Refreshing the timestamp while not watching keeps paused time from counting as a
            // stall.
            if (progressed || !shouldWatch) lastProgressAt = now
            lastProgressPosition = position
            if (progressed) {
                if (recovery.progress(now, position)) failedLiveSources.clear()
            } else {
                recovery.unstable()
            }
            val duration = player.duration.takeIf { it > 0 }
            // Outside READY, the displayed position never moves backward.
            _playbackState.value = _playbackState.value.copy(positionMs = if (player.playbackState != Player.STATE_READY) position.coerceAtLeast(_playbackState.value.positionMs) else position, durationMs = duration ?: _playbackState.value.durationMs, bufferedPercent = player.bufferedPercentage.coerceIn(0, 100), bufferingSeconds = (bufferingMs / 1000).toInt())
            // Either continuous buffering or no forward progress for recovery.stallTimeoutMs
            // triggers recovery.
            if (shouldWatch && (bufferingMs >= recovery.stallTimeoutMs || now - lastProgressAt >= recovery.stallTimeoutMs)) recoverPlayback("O sinal parou de avançar.")
            if (_playbackState.value.errorMessage == null) mainHandler.postDelayed(this, 1_000)
        }
    }

    private fun stopProgressSaver() = mainHandler.removeCallbacks(progressSaver)

    /**
     * Skips restricted, live or released content, and skips when the player's media id does not
     * match currentRequest, as after a fallback swap or cleared items. completed reports duration
     * as position; nothing is reported when position and duration are both non-positive.
     */
    private fun persistWatchProgress(completed: Boolean = false) {
        val request = currentRequest ?: return
        if (AdultContentGuard.isRestricted(request) || request.contentType == ContentType.LIVE || isReleased) return
        val expectedMediaId = "${request.contentType}:${request.contentId}"
        if (player.currentMediaItem?.mediaId != expectedMediaId) return
        val duration = if (player.duration > 0) player.duration else 0L
        val position = if (completed && duration > 0) duration else player.currentPosition
        if (position <= 0L && duration <= 0L) return
        onWatchProgress?.onProgress(request, position, duration)
    }
    /**
     * Step used by seekForward and seekBackward.
     */
    companion object { private const val SEEK_INTERVAL_MS = 10_000L }
}
