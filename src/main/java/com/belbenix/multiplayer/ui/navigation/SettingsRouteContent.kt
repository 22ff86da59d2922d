/*
 * Shows the settings screen, with its view model obtained through viewModel() and the factory so
 * it is kept for as long as this back stack entry lives. Back pops the stack.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.settings.SettingsScreen
import com.belbenix.multiplayer.ui.settings.SettingsViewModel

internal class SettingsRouteContent(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val vm: SettingsViewModel = viewModel(factory = factory)
        SettingsScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
        )
    }
}
