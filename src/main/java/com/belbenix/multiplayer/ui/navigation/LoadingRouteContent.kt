/*
 * Draws the loading splash with LoadingViewModel from the shared factory and moves to home once it
 * reports finished. The popUpTo with inclusive removes the loading entry itself, so back from home
 * never lands on the splash.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.loading.LoadingSplashScreen
import com.belbenix.multiplayer.ui.loading.LoadingViewModel

internal class LoadingRouteContent(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val vm: LoadingViewModel = viewModel(factory = factory)
            LoadingSplashScreen(
                viewModel = vm,
                onFinished = {
                    navController.navigate(HomeRoute) {
                        popUpTo(LoadingRoute) { inclusive = true }
                    }
                }
            )
    }
}
