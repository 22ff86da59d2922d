/*
 * Draws the account screen with AccountViewModel from the shared factory and turns each of its
 * callbacks into navigation. Activating a profile or deleting the active one clears the stack
 * through HomeRoute. Adding a profile stops playback and pushes login on top, so back returns
 * here.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.account.AccountScreen
import com.belbenix.multiplayer.ui.account.AccountViewModel

internal class AccountRouteContent(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val accountViewModel: AccountViewModel = viewModel(factory = factory)
        AccountScreen(
            viewModel = accountViewModel,
            onBack = { navController.popBackStack() },
            onProfileActivated = {
                navController.navigate(LoadingRoute) {
                    // Because inclusive is true, HomeRoute itself is removed, and the loading
                    // route then navigates to a fresh home for the activated profile.
                    popUpTo(HomeRoute) { inclusive = true }
                }
            },
            onNewProfile = {
                container.playerManager.stopPlayback()
                navController.navigate(LoginRoute)
            },
            onActiveProfileDeleted = {
                container.playerManager.stopPlayback()
                navController.navigate(LoginRoute) {
                    popUpTo(HomeRoute) { inclusive = true }
                }
            },
        )
    }
}
