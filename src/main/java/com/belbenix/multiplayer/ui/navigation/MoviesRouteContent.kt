/*
 * Hosts the movie catalogue, with its view model obtained through viewModel() and the factory, so
 * it is scoped to this back stack entry. Landscape devices and televisions share one layout flag.
 * Back pops the stack, and picking a movie pushes a details route carrying its id.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.movies.MoviesScreen
import com.belbenix.multiplayer.ui.movies.MoviesViewModel

internal class MoviesRouteContent(
    private val factory: AppViewModelFactory,
    private val isLandscape: Boolean,
    private val isTelevision: Boolean,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animationScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val moviesViewModel: MoviesViewModel = viewModel(factory = factory)
        // This value is passed as isLandscape. A television in portrait therefore still counts:
        // isLandscape false with isTelevision true gives true.
        val gridMode = isLandscape || isTelevision
        MoviesScreen(
            viewModel = moviesViewModel,
            isLandscape = gridMode,
            onBack = {
                navController.popBackStack()
            },
            onMovieClick = { movieId: String ->
                navController.navigate(MovieDetailsRoute(movieId))
            },
        )
    }
}
