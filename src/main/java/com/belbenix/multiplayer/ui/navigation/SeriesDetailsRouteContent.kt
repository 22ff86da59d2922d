/*
 * Renders one series' details from the seriesId in the typed route. The view model comes from the
 * factory and is remembered per id, not stored in the entry's ViewModelStore. Choosing an episode
 * launches playEpisode on the main dispatcher in the injected scope, with the container, nav
 * controller and askResume callback. Back pops the stack.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.series.SeriesDetailsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedContentScope

internal class SeriesDetailsRouteContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val navController: NavHostController,
    private val factory: AppViewModelFactory,
    private val askResume: (request: PlaybackRequest, creds: Pair<String, String>) -> Unit
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val route = backStackEntry.toRoute<SeriesDetailsRoute>()
        val seriesId = route.seriesId
        // Keyed on seriesId, so recomposition keeps the instance, while a different id builds a
        // new one.
        val viewModel = remember(seriesId) { factory.createSeriesDetailsViewModel(seriesId) }
        // The launch runs in the caller's scope, not one bound to this composition, so leaving the
        // screen does not cancel it through this code.
        SeriesDetailsScreen(
            viewModel = viewModel,
            onEpisodeClick = { episode ->
                scope.launch(Dispatchers.Main) { playEpisode(container, episode, navController, askResume) }
            },
            onBack = { navController.popBackStack() }
        )
    }

}
