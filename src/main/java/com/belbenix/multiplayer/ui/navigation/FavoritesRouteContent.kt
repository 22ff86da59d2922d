/*
 * Draws the favorites screen with FavoritesViewModel from the shared factory. A chosen favorite
 * goes to navigateFromFavorite together with this controller, and back simply pops the stack.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.favorites.FavoritesScreen
import com.belbenix.multiplayer.ui.favorites.FavoritesViewModel

internal class FavoritesRouteContent(
    private val factory: AppViewModelFactory,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // viewModel() scopes the instance to this back-stack entry. It survives recomposition and
        // is cleared when the entry is popped.
        val viewModel = viewModel<FavoritesViewModel>(factory = factory)
        FavoritesScreen(
            viewModel = viewModel,
            onFavoriteClick = { navigateFromFavorite(it, navController) },
            onBack = { navController.popBackStack() }
        )
    }

}
