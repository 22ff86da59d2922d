/*
 * Builds the app's root navigation composable and the helpers that start movie or episode playback
 * and open a favourite. MultiPlayerNavHost holds screen-level state (requested channel, home
 * backdrop, search picker, pending resume prompt) and watches the current route to route Back to
 * exit and to stop playback. It passes all of this to NavHostContent and invokes the result as the
 * background's content. playMovie and playEpisode read settings, credentials and watch history,
 * then either start the player and open the fullscreen route or raise the resume prompt through an
 * askResume callback such as the one built here.
 */
package com.belbenix.multiplayer.ui.navigation

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.core.util.DeviceUtils
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.Episode
import com.belbenix.multiplayer.domain.model.FavoriteItem
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.AppFocusRoot
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.ResumePlaybackDialog
import com.belbenix.multiplayer.ui.components.StyledAppAlertDialog
import kotlinx.coroutines.flow.first

@Composable
fun MultiPlayerNavHost(container: AppContainer, startDestination: Any, factory: AppViewModelFactory) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than delegates so they can be handed to
    // NavHostContent, which can read and write them.
    val requestedChannelState = remember { mutableStateOf<String?>(null) }
    val homeBackdropState = remember { mutableStateOf<String?>(null) }
    val homeBackdrop by homeBackdropState

    // Lets the user choose whether to search movies or series.
    val searchPickerState = remember { mutableStateOf(false) }
    // The delegate drives the dialog here, while searchPickerState itself is passed down so other
    // screens can open the picker.
    var searchPicker by searchPickerState
    if (searchPicker) StyledAppAlertDialog(
        onDismissRequest = { searchPicker = false },
        confirmButton = { Button(onClick = { searchPicker = false; navController.navigate(MoviesRoute) { launchSingleTop = true } }) { Text("Search Movies") } },
        dismissButton = { Button(onClick = { searchPicker = false; navController.navigate(SeriesRoute) { launchSingleTop = true } }) { Text("Search Series") } },
        title = { Text("Search what exactly?") }
    )

    // Holds the request together with the stored credentials; while it is non-null the resume
    // dialog is shown.
    var resumePrompt by remember { mutableStateOf<Pair<PlaybackRequest, Pair<String, String>>?>(null) }
    val askResume: (PlaybackRequest, Pair<String, String>) -> Unit = { request, creds -> resumePrompt = request to creds }
    // Choosing not to resume replays a copy of the request with position 0L, so playback starts
    // from the beginning. The prompt is cleared before playing so the dialog closes.
    resumePrompt?.let { prompt ->
        ResumePlaybackDialog(
            title = prompt.first.title,
            resumePositionMs = prompt.first.resumePositionMs,
            onDismiss = { resumePrompt = null },
            onPlay = { resume ->
                resumePrompt = null
                container.playerManager.play(prompt.first.copy(resumePositionMs = if (resume) prompt.first.resumePositionMs else 0L), prompt.second)
                navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true }
            }
        )
    }
    val panelActions = LocalPanelActions.current
    // Keyed on the controller, so the recording-playback callback is registered once per
    // navController and opens the fullscreen player.
    LaunchedEffect(navController) { panelActions.setRecordingPlayback { navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true } } }
    val layoutContext = LocalContext.current
    // Device type is remembered for the composition, while landscape is re-read from the
    // configuration on each recomposition.
    val isTelevision = remember { DeviceUtils.isTelevision(layoutContext) }
    val isLandscape = DeviceUtils.isLandscape(LocalConfiguration.current)
    // The cast throws if the composition's context is not an Activity.
    val activity = layoutContext as Activity

    // TVs are locked to landscape; other devices follow the sensor within landscape.
    LaunchedEffect(isTelevision) { activity.requestedOrientation = if (isTelevision) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }

    val backStackEntry by navController.currentBackStackEntryAsState()
    // An empty string stands for no back stack entry yet; routes are then matched by substring.
    val currentRoute = backStackEntry?.destination?.route.orEmpty()
    // Back on the Home surface asks the panel to exit.
    val isHomeSurface = currentRoute.contains("HomeRoute")
    BackHandler(enabled = isHomeSurface) { panelActions.requestExit() }

    // Leaving for any screen other than Live or the fullscreen player stops playback.
    LaunchedEffect(currentRoute) {
        // Blank routes are skipped. The stopPlayback flag groups as (not Movies and not
        // MovieDetails) or not protected. For MoviesRoute while the movie area is protected, this
        // is false or false, giving false; on any other stopping route it is true.
        if (currentRoute.isNotBlank() && !currentRoute.contains("LiveRoute") && !currentRoute.contains("FullscreenPlayerRoute")) container.playerManager.stopPlayback(!currentRoute.contains("MoviesRoute") && !currentRoute.contains("MovieDetailsRoute") || !AdultContentGuard.isProtectedArea(ContentType.MOVIE))
    }

    // With the style fixed to "classic", showHomeBackdrop is always false, so no wallpaper URL is
    // passed.
    val homeStyle = "classic"
    val showCinemaNavigation = showCinemaNavigation(homeStyle, currentRoute)
    val showHomeBackdrop = isHomeSurface && homeStyle != "classic"

    // Focus handling is off while no route is known, in the fullscreen player and on Home; the
    // root is keyed by the current route.
    AppFocusRoot(enabled = currentRoute.isNotBlank() && !currentRoute.contains("FullscreenPlayerRoute") && !currentRoute.contains("HomeRoute"),
        hasHeader = showHomeBackdrop,
        key = currentRoute) {
        AppScreenBackground(
            wallpaperUrl = if (showHomeBackdrop) homeBackdrop else null,
            content = { NavHostContent(
                navController, startDestination, showCinemaNavigation, currentRoute, factory, container,
                panelActions, scope, layoutContext, activity, isLandscape, isTelevision, requestedChannelState,
                askResume, homeBackdropState, searchPickerState
            )() }
        )
    }
}

/**
 * The entry is captured before any suspension. After each await, a changed entry means the user
 * navigated away, and the function returns without playing. Missing credentials also abort. Saved
 * history progress wins over the movie's own value. The aspect mode is set before either path.
 */
internal suspend fun playMovie(container: AppContainer, movie: Movie, navController: NavHostController, askResume: (PlaybackRequest, Pair<String, String>) -> Unit) {
    val backStackEntry = navController.currentBackStackEntry
    val settings = container.playerSettingsStore.current(); val creds = container.authRepository.getStoredCredentials() ?: return
    if (navController.currentBackStackEntry != backStackEntry) return
    val history = container.catalogRepository.observeWatchHistory(ContentType.MOVIE).first().firstOrNull { it.contentId == movie.id }
    val request = PlaybackRequest(movie.id, ContentType.MOVIE, movie.name, movie.containerExtension, movie.directSource, history?.progressMs ?: movie.watchProgressMs, movie.posterUrl)
    if (navController.currentBackStackEntry != backStackEntry) return
    container.playerManager.setAspectMode(settings.defaultAspect)
    // Only positions above 8 s prompt when auto-resume is off. For example, 5_000 ms plays at once
    // from 5 s, while 120_000 ms asks first.
    if (request.resumePositionMs > 8_000L && !settings.autoResume) askResume(request, creds)
    else { container.playerManager.play(request, creds); navController.navigate(FullscreenPlayerRoute) }
}

/**
 * Follows the same steps as playMovie but uses episode history. The request also carries the
 * series id and the season and episode numbers.
 */
internal suspend fun playEpisode(container: AppContainer, episode: Episode, navController: NavHostController, askResume: (PlaybackRequest, Pair<String, String>) -> Unit) {
    val backStackEntry = navController.currentBackStackEntry
    val settings = container.playerSettingsStore.current(); val creds = container.authRepository.getStoredCredentials() ?: return
    if (navController.currentBackStackEntry != backStackEntry) return
    val history = container.catalogRepository.observeWatchHistory(ContentType.EPISODE).first().firstOrNull { it.contentId == episode.id }
    val request = PlaybackRequest(episode.id, ContentType.EPISODE, episode.title, episode.containerExtension, episode.directSource, history?.progressMs ?: episode.watchProgressMs, episode.imageUrl, episode.seriesId, episode.seasonNumber, episode.episodeNumber)
    if (navController.currentBackStackEntry != backStackEntry) return
    container.playerManager.setAspectMode(settings.defaultAspect)
    if (request.resumePositionMs > 8_000L && !settings.autoResume) askResume(request, creds)
    else { container.playerManager.play(request, creds); navController.navigate(FullscreenPlayerRoute) }
}

/**
 * Episode favourites open the series list rather than a specific episode, and Live favourites open
 * the live screen without selecting a channel.
 */
internal fun navigateFromFavorite(favorite: FavoriteItem, navController: NavHostController) = when (favorite.contentType) {
    ContentType.LIVE -> navController.navigate(LiveRoute)
    ContentType.MOVIE -> navController.navigate(MovieDetailsRoute(favorite.contentId))
    ContentType.SERIES -> navController.navigate(SeriesDetailsRoute(favorite.contentId))
    ContentType.EPISODE -> navController.navigate(SeriesRoute)
}
