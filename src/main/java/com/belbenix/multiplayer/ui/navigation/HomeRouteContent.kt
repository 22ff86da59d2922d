/*
 * Draws the home screen and maps each home destination to a navigation call. Entering home stops
 * playback, and logout and exit also stop it first. The caller owns the mutable states passed in
 * (requested channel, backdrop, search picker flag); the private helpers write to them so that the
 * composition holding those states can react.
 */
package com.belbenix.multiplayer.ui.navigation

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.home.HomePoster
import com.belbenix.multiplayer.ui.home.HomeScreen
import com.belbenix.multiplayer.ui.home.HomeViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeRouteContent(
    private val viewModelFactory: AppViewModelFactory,
    private val container: AppContainer,
    private val navController: NavHostController,
    private val panelActions: PanelActions,
    private val navigationScope: CoroutineScope,
    private val context: Context,
    private val isTelevision: Boolean,
    private val activity: Activity,
    private val requestedChannel: MutableState<String?>,
    private val askResume: (PlaybackRequest, Pair<String, String>) -> Unit,
    private val homeBackdrop: MutableState<String?>,
    private val searchPicker: MutableState<Boolean>,
) {

        @Composable
        operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            val homeViewModel: HomeViewModel = viewModel(factory = viewModelFactory)
            // Keyed on Unit, so it runs once each time this entry enters composition, not on every
            // recomposition. Coming back home stops whatever was playing.
            LaunchedEffect(Unit) { container.playerManager.stopPlayback() }
            // Logout stops playback, then lets the view model's logout call back to navigate to
            // login. The popUpTo(HomeRoute) inclusive removes home, so back cannot return to the
            // old session.
            HomeScreen(
                viewModel = homeViewModel,
                wideLayout = isTelevision,
                onNavigate = { destination ->
                    when (destination) {
                        HomeDestination.Live -> navController.navigate(LiveRoute)
                        HomeDestination.Movies -> navController.navigate(MoviesRoute)
                        HomeDestination.Series -> navController.navigate(SeriesRoute)
                        HomeDestination.Football -> navController.navigate(FootballRoute)
                        HomeDestination.Recordings -> navController.navigate(RecordingsRoute)
                        HomeDestination.Favorites -> navController.navigate(FavoritesRoute)
                        HomeDestination.Account -> navController.navigate(AccountRoute)
                        // Search does not navigate. It only raises the caller's searchPicker flag.
                        HomeDestination.Search -> openSearchPicker()
                    }
                },
                onOpenSettings = { navController.navigate(SettingsRoute) },
                onLogout = { container.playerManager.stopPlayback(); homeViewModel.logout { navController.navigate(LoginRoute) { popUpTo(HomeRoute) { inclusive = true } } } },
                onExitApp = { container.playerManager.stopPlayback(); activity.finish() },
            )
        }

        // Poster and panel handlers; not passed to HomeScreen here.
        private fun openSearchPicker() {
            // Setting true while the flag is already true changes nothing, so the picker reopens
            // only after its owner sets the flag back to false.
            searchPicker.value = true
        }

        private fun openPoster(item: HomePoster) {
            // Kinds other than "movie" and "series" are treated as live channel ids.
            when (item.kind) {
                "movie" -> navController.navigate(MovieDetailsRoute(item.id))
                "series" -> navController.navigate(SeriesDetailsRoute(item.id))
                else -> {
                    // Set before navigating, so a live screen reading this state finds the id on
                    // its first composition.
                    requestedChannel.value = item.id
                    navController.navigate(LiveRoute)
                }
            }
        }

        private fun requestExit() {
            // Exit confirmation is handled by panelActions, not by this class.
            panelActions.requestExit()
        }

        private fun setHomeBackdrop(backdrop: String?) {
            // A null value clears the backdrop.
            homeBackdrop.value = backdrop
        }

        private fun playPoster(item: HomePoster) {
            // Only movies are played from here. Any other kind opens the series details route.
            if (item.kind == "movie") {
                // Runs on the caller's navigationScope, not a composition scope, so the fetch
                // lasts as long as that scope does.
                navigationScope.launch {
                    // The full Movie is fetched by id before playMovie is called. On failure a
                    // long toast is shown and nothing navigates.
                    runCatching { container.catalogRepository.getMovieDetails(item.id) }
                        .onSuccess { movie -> playMovie(container, movie, navController, askResume) }
                        .onFailure {
                            Toast.makeText(context, "Não foi possível abrir este conteúdo. Tente novamente.", Toast.LENGTH_LONG).show()
                        }
                }
            } else {
                navController.navigate(SeriesDetailsRoute(item.id))
            }
        }
    }
