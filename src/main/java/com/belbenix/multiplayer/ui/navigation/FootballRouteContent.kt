/*
 * Draws the football screen with FootballViewModel from the shared factory. Back stops playback
 * before popping, so nothing keeps playing after leaving. Fullscreen pushes the fullscreen player
 * without stopping playback, so the same stream continues there.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.football.FootballScreen
import com.belbenix.multiplayer.ui.football.FootballViewModel

internal class FootballRouteContent(
    private val factory: AppViewModelFactory,
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val footballViewModel: FootballViewModel = viewModel(factory = factory)
        FootballScreen(
            viewModel = footballViewModel,
            onBack = {
                container.playerManager.stopPlayback()
                navController.popBackStack()
            },
            onOpenFullscreen = {
                navController.navigate(FullscreenPlayerRoute) {
                    // If the fullscreen player is already on top, for example after a double tap,
                    // launchSingleTop reuses it instead of stacking a second copy.
                    launchSingleTop = true
                }
            },
        )
    }
}
