/*
 * Hosts the series catalogue, with its view model from viewModel() and the factory, scoped to this
 * back stack entry. Back pops the stack, and picking a series pushes a details route carrying its
 * id.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.series.SeriesScreen
import com.belbenix.multiplayer.ui.series.SeriesViewModel

internal class SeriesRouteContent(
    private val factory: AppViewModelFactory,
    private val isLandscape: Boolean,
    private val isTelevision: Boolean,
    private val navController: NavHostController
) {
            @Composable
            operator fun invoke(
                animatedContentScope: AnimatedContentScope,
                backStackEntry: NavBackStackEntry
            ) {

                val viewModel = viewModel<SeriesViewModel>(factory = factory)
                // The parameter named isTelevision receives isLandscape || isTelevision. A
                // landscape phone therefore passes true, the same as a television.
                SeriesScreen(
                    viewModel = viewModel,
                    isTelevision = isLandscape || isTelevision,
                    onBack = { navController.popBackStack() },
                    onSeriesClick = { seriesId -> navController.navigate(SeriesDetailsRoute(seriesId)) }
                )
            }

        }
