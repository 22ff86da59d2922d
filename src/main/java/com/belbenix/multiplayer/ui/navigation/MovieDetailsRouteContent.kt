/*
 * Renders one movie's details, taking its id from the typed route in the back stack entry. The
 * factory builds the view model, and it is remembered per movie id: recomposition keeps it, while
 * a different id gets a new one. Watching a movie launches playMovie on the main dispatcher in the
 * injected navigation scope. That call receives the container, the nav controller and the
 * askResume callback.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.Movie
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.movies.MovieDetailsScreen
import com.belbenix.multiplayer.ui.movies.MovieDetailsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MovieDetailsRouteContent(
    private val navigationScope: CoroutineScope,
    private val container: AppContainer,
    private val navController: NavHostController,
    private val factory: AppViewModelFactory,
    private val askResume: (request: PlaybackRequest, creds: Pair<String, String>) -> Unit,
) {
    @Composable
    operator fun invoke(
        animationScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val movieDetails: MovieDetailsRoute = backStackEntry.toRoute()
        // This is a plain remember, not viewModel(), so the instance lives with this composition
        // rather than in the entry's ViewModelStore.
        val detailsViewModel: MovieDetailsViewModel = remember(movieDetails.movieId) {
            factory.createMovieDetailsViewModel(movieDetails.movieId)
        }
        MovieDetailsScreen(
            viewModel = detailsViewModel,
            onWatch = { movie: Movie ->
                navigationScope.launch(Dispatchers.Main) {
                    // This runs in the scope handed in by the caller, not in one tied to this
                    // screen's composition.
                    playMovie(container, movie, navController, askResume)
                }
            },
            onBack = {
                navController.popBackStack()
            },
        )
    }
}
