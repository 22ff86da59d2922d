/*
 * Builds the app's navigation host by mapping each typed route to its RouteContent class. Each
 * class gets only the shared objects it needs and is invoked with the animated scope and the back
 * stack entry. Beside the host in one Box sit the playback automations, which can open the
 * fullscreen player. When showCinemaMenu is set, the cinema dock also sits there, and its keys
 * drive navigation. The current route string decides whether the host leaves room at the bottom
 * for the dock, and every dock key stops playback before it pops or navigates.
 */
package com.belbenix.multiplayer.ui.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.components.PlaybackAutomations
import com.belbenix.multiplayer.ui.home.CinemaNavigation
import com.belbenix.multiplayer.ui.home.cinemaDockHeight
import kotlinx.coroutines.CoroutineScope

/**
 * The three MutableStates are owned by the caller and passed by reference. A write to
 * requestedChannel, homeBackdrop or searchPicker from one destination is therefore seen by every
 * other holder of the same object.
 */
internal class NavHostContent(
    private val navController: NavHostController,
    private val startDestination: Any,
    private val showCinemaMenu: Boolean,
    private val route: String,
    private val factory: AppViewModelFactory,
    private val container: AppContainer,
    private val panelActions: PanelActions,
    private val navigationScope: CoroutineScope,
    private val context: Context,
    private val activity: Activity,
    private val isLandscape: Boolean,
    private val isTelevision: Boolean,
    private val requestedChannel: MutableState<String?>,
    private val askResume: (PlaybackRequest, Pair<String, String>) -> Unit,
    private val homeBackdrop: MutableState<String?>,
    private val searchPicker: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize()) {
            // The bottom padding is skipped when the dock is off or the route contains
            // "HomeRoute", so Home draws under the dock. For example, on a Movies route with the
            // menu on, the host is shortened by cinemaDockHeight(). Screens fade in over 160 ms
            // and out over 100 ms. Each route block builds a fresh RouteContent on composition,
            // which is harmless because these classes hold only their constructor values.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.fillMaxSize().then(
                    if ((!showCinemaMenu) || route.contains("HomeRoute")) {
                        Modifier
                    } else {
                        Modifier.padding(bottom = cinemaDockHeight())
                    },
                ),
                enterTransition = { fadeIn(animationSpec = tween(160)) },
                exitTransition = { fadeOut(animationSpec = tween(100)) },
                builder = {
                    composable<LoginRoute> { entry ->
                        LoginRouteContent(navController, factory)(this, entry)
                    }
                    composable<LoadingRoute> { entry ->
                        LoadingRouteContent(factory, navController)(this, entry)
                    }
                    composable<HomeRoute> { entry ->
                        HomeRouteContent(
                            factory,
                            container,
                            navController,
                            panelActions,
                            navigationScope,
                            context,
                            isTelevision,
                            activity,
                            requestedChannel,
                            askResume,
                            homeBackdrop,
                            searchPicker,
                        )(this, entry)
                    }
                    composable<LiveRoute> { entry ->
                        LiveRouteContent(
                            factory,
                            isTelevision,
                            isLandscape,
                            container,
                            navController,
                            requestedChannel,
                        )(this, entry)
                    }
                    composable<MoviesRoute> { entry ->
                        MoviesRouteContent(
                            factory,
                            isLandscape,
                            isTelevision,
                            navController,
                        )(this, entry)
                    }
                    composable<MovieDetailsRoute> { entry ->
                        MovieDetailsRouteContent(
                            navigationScope,
                            container,
                            navController,
                            factory,
                            askResume,
                        )(this, entry)
                    }
                    composable<SeriesRoute> { entry ->
                        SeriesRouteContent(
                            factory,
                            isLandscape,
                            isTelevision,
                            navController,
                        )(this, entry)
                    }
                    composable<SeriesDetailsRoute> { entry ->
                        SeriesDetailsRouteContent(
                            navigationScope,
                            container,
                            navController,
                            factory,
                            askResume,
                        )(this, entry)
                    }
                    composable<FavoritesRoute> { entry ->
                        FavoritesRouteContent(factory, navController)(this, entry)
                    }
                    composable<FootballRoute> { entry ->
                        FootballRouteContent(factory, container, navController)(this, entry)
                    }
                    composable<AccountRoute> { entry ->
                        AccountRouteContent(factory, navController, container)(this, entry)
                    }
                    composable<RecordingsRoute> { entry ->
                        RecordingsRouteContent(navController, container)(this, entry)
                    }
                    composable<SettingsRoute> { entry ->
                        SettingsRouteContent(factory, navController)(this, entry)
                    }
                    composable<FullscreenPlayerRoute> { entry ->
                        FullscreenPlayerRouteContent(container, factory, navController)(this, entry)
                    }
                },
            )
            // Sitting outside NavHost, the automations stay composed whatever destination is
            // showing. Their callback only opens the player route, and launchSingleTop stops a
            // duplicate from stacking on top.
            PlaybackAutomations(container) {
                // Already in the player: navigating again would replace its entry, and leaving it releases the player.
                if (navController.currentDestination?.route?.contains("FullscreenPlayerRoute") != true) navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true }
            }
            // Drawn after the host in the same Box, so the dock overlays the bottom of the screen.
            if (showCinemaMenu) {
                // Keys are route names as strings, plus "Back" and "Exit".
                CinemaNavigation(route, Modifier.align(Alignment.BottomCenter)) { key ->
                    when (key) {
                        "Back" -> {
                            container.playerManager.stopPlayback()
                            // Back pops only one entry, whatever route the dock is showing.
                            navController.popBackStack()
                        }
                        "Exit" -> {
                            container.playerManager.stopPlayback()
                            // Leaving the app is handed to panelActions rather than to the nav
                            // controller.
                            panelActions.requestExit()
                        }
                        else -> {
                            container.playerManager.stopPlayback()
                            if (key == "HomeRoute") {
                                // This pops down to an existing Home entry and keeps it. If none
                                // is on the stack, popBackStack returns false and Home is pushed
                                // instead.
                                if (!navController.popBackStack<HomeRoute>(inclusive = false)) {
                                    navController.navigate(HomeRoute) { launchSingleTop = true }
                                }
                            } else if (key != "MoviesRoute" && key != "SeriesRoute") {
                                // The remaining keys map to their route objects, for example
                                // "LiveRoute" to LiveRoute. An unrecognised key falls back to
                                // HomeRoute.
                                navController.navigate(
                                    when (key) {
                                        "FavoritesRoute" -> FavoritesRoute
                                        "LiveRoute" -> LiveRoute
                                        "RecordingsRoute" -> RecordingsRoute
                                        "SeriesRoute" -> SeriesRoute
                                        "FootballRoute" -> FootballRoute
                                        "SettingsRoute" -> SettingsRoute
                                        "MoviesRoute" -> MoviesRoute
                                        else -> HomeRoute
                                    },
                                ) {
                                    // This pops everything above Home and saves those entries'
                                    // state, so Home stays the base of the stack. Switching from
                                    // Live to Favorites, then back to Live, leaves the stack as
                                    // Home plus one tab.
                                    popUpTo<HomeRoute> { saveState = true }
                                    launchSingleTop = true
                                    // restoreState brings back what an earlier saveState pop kept
                                    // for this route.
                                    restoreState = true
                                }
                            } else if (key == "MoviesRoute") {
                                // Reuse an existing Movies entry before pushing a new one.
                                if (!navController.popBackStack<MoviesRoute>(inclusive = false)) {
                                    // This is only reached when no Movies entry exists. For
                                    // example, with Home, Movies, MovieDetails on the stack, the
                                    // pop above just drops the details. With Home, Live on the
                                    // stack, Live is popped without saving state and Movies is
                                    // pushed.
                                    navController.navigate(MoviesRoute) {
                                        popUpTo<HomeRoute>()
                                        launchSingleTop = true
                                    }
                                }
                            } else {
                                // Reuse an existing Series entry before pushing a new one.
                                if (!navController.popBackStack<SeriesRoute>(inclusive = false)) {
                                    // This is the Series counterpart of the Movies branch: an
                                    // existing Series entry is reused first, otherwise everything
                                    // above Home goes and Series is pushed.
                                    navController.navigate(SeriesRoute) {
                                        popUpTo<HomeRoute>()
                                        launchSingleTop = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
