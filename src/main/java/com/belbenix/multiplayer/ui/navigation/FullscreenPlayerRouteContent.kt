/*
 * Draws the fullscreen player over the shared player manager and decides whether leaving it should
 * release the player. For live content it finds the live route's back-stack entry and reuses that
 * screen's LiveViewModel instead of creating a new one. Release is skipped while live content is
 * playing and a live or football screen below could still show it.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.live.LiveViewModel
import com.belbenix.multiplayer.ui.player.FullscreenPlayerScreen

internal class FullscreenPlayerRouteContent(
    private val container: AppContainer,
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val playerUiState by container.playerManager.playbackState.collectAsState()

        val isLiveContent = playerUiState.contentType == ContentType.LIVE

        // getBackStackEntry throws when the route is not on the stack, so the catch turns that
        // into null. The result is remembered per entry, not looked up again on every
        // recomposition.
        val liveBackStackEntry = remember(backStackEntry) {
            try {
                navController.getBackStackEntry(LiveRoute)
            } catch (e: Throwable) {
                null
            }
        }

        // cari ViewModel hanya jika live player
        val liveViewModel: LiveViewModel? = if (isLiveContent && liveBackStackEntry != null) {
            // Scoped to the live entry, so this is the same instance the live screen below already
            // holds.
            viewModel(viewModelStoreOwner = liveBackStackEntry, factory = factory)
        } else null

        // Release only when not live, or when neither the live nor the football screen is on the back stack
        val shouldReleasePlayer = !isLiveContent || (liveBackStackEntry == null && try {
            navController.getBackStackEntry(FootballRoute)
        } catch (e: Throwable) {
            null
        } == null)

        FullscreenPlayerScreen(
            playerManager = container.playerManager,
            onBack = { navController.popBackStack() },
            shouldReleasePlayer = shouldReleasePlayer,  //  Jangan release jika masih live
            liveViewModel = liveViewModel,
        )

    }
}
