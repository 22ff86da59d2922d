/*
 * Draws the live TV screen and opens a channel requested elsewhere through the shared
 * requestedChannel state. The state's current value is read during composition and used as a
 * LaunchedEffect key, so each new request restarts OpenRequestedChannel. Back stops playback and
 * pops the stack. Fullscreen keeps the stream and pushes the fullscreen player as single top.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.live.LiveScreen
import com.belbenix.multiplayer.ui.live.LiveViewModel

internal class LiveRouteContent(
    private val factory: AppViewModelFactory,
    private val isTelevision: Boolean,
    private val isLandscape: Boolean,
    private val container: AppContainer,
    private val navController: NavHostController,
    private val requestedChannelDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        animationScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val liveViewModel: LiveViewModel = viewModel(factory = factory)
        val requestedChannel = requestedChannelDelegate.value
        // Remembered per view model, so the effect keeps the same block as its key. A new instance
        // on every recomposition would restart the effect each time.
        val block = remember(liveViewModel) {
            OpenRequestedChannel(requestedChannelDelegate, liveViewModel)
        }
        // Restarts whenever the requested channel changes
        LaunchedEffect(requestedChannel, block)
        LiveScreen(
            viewModel = liveViewModel,
            isTelevision = isTelevision,
            isLandscape = isLandscape,
            playerManager = container.playerManager,
            onFullscreen = {
                navController.navigate(FullscreenPlayerRoute) { launchSingleTop = true }
            },
            onBack = {
                container.playerManager.stopPlayback()
                navController.popBackStack()
            },
        )
    }
}
