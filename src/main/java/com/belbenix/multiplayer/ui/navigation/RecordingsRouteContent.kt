/*
 * Shows the recordings screen as one padded, vertically scrolling column with a back button above
 * the recording section. The section gets the container's player manager. Its play callback only
 * navigates to the fullscreen player route, without launchSingleTop. Each play can therefore push
 * another player entry when the player is not already on top.
 */
package com.belbenix.multiplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.RecordingSection

internal class RecordingsRouteContent(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // Padding comes before verticalScroll, so the 20 dp margin stays fixed while the
            // content scrolls inside it.
            Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())){
                    AppBackButton(onClick = { navController.popBackStack() })
                    RecordingSection(
                        player = container.playerManager,
                        onPlay = { navController.navigate(FullscreenPlayerRoute) },
                    )
                }
    }
}
