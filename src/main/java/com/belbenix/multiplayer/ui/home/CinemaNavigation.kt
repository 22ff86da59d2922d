/*
 * Builds a bottom navigation dock for a focus-driven screen. It filters a fixed list of route
 * entries by the current route and by feature flags read from the panel state, then draws the rest
 * as a row of focusable surfaces. Focus requesters are kept per route across recompositions, and
 * the Home entry reuses the dock requester from the app focus zones. Left and right focus wrap
 * around the visible entries, and every entry gets an up-key handler built from the zones.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.ui.components.AppFocusArea
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalAppFocusZones
import com.belbenix.multiplayer.ui.components.LocalPanelState

/**
 * The height drops on short screens: a 480dp-tall screen gives 72dp and a 720dp one gives 104dp.
 * CinemaNavigation uses the same 500dp threshold for its compact flag, so the two must change
 * together.
 */
@Composable
fun cinemaDockHeight(): Dp {
    val screenHeight = LocalConfiguration.current.screenHeightDp

    return if (screenHeight < 500) {
        72.dp
    } else {
        104.dp
    }
}

@Composable
fun CinemaNavigation(
    route: String,
    modifier: Modifier = Modifier,
    onNavigate: (String) -> Unit,
) {
    val zones = LocalAppFocusZones.current
    val dock = zones.dock
    // Drives paddings, spacing and item height, and matches the threshold in cinemaDockHeight.
    val compact = LocalConfiguration.current.screenHeightDp < 500
    val panel = LocalPanelState.current
    // Null when there is no panel or it lacks a customization/features object; then the flag
    // filter keeps every entry.
    val featureSettings = panel?.obj("customization")?.obj("features")
    // Each triple holds a route key, a label and an icon. The key is matched against the current
    // route by substring and passed to onNavigate on click.
    val allItems = listOf(
        Triple("Back", "Voltar", Icons.Default.KeyboardArrowLeft),
        Triple("Exit", "Sair", Icons.Default.ExitToApp),
        Triple("HomeRoute", "Início", Icons.Default.Home),
        Triple("LiveRoute", "Canais", Icons.Default.LiveTv),
        Triple("MoviesRoute", "Filmes", Icons.Default.Movie),
        Triple("SeriesRoute", "Séries", Icons.Default.Tv),
        Triple("FootballRoute", "Futebol", Icons.Default.SportsSoccer),
        Triple("FavoritesRoute", "Favoritos", Icons.Default.FavoriteBorder),
        Triple("RecordingsRoute", "Gravações", Icons.Default.VideoLibrary),
        Triple("SettingsRoute", "Configurações", Icons.Default.Settings),
    )
    // Back is removed while the current route contains HomeRoute.
    val baseItems = allItems.filter { !(it.first == "Back" && route.contains("HomeRoute")) }
    // Hide entries whose feature flag is switched off in the panel customization
    val items = baseItems.filter { item ->
        if (featureSettings == null) return@filter true
        // Back, Exit, Home, Recordings and Settings have no key of their own and share
        // "navigation", so that one flag hides or shows all of them together.
        val key = when (item.first) {
            "LiveRoute" -> "live"
            "MoviesRoute" -> "movies"
            "SeriesRoute" -> "series"
            "FootballRoute" -> "football"
            "FavoritesRoute" -> "favorites"
            else -> "navigation"
        }
        featureSettings.flag(key, true)
    }
    // Requesters exist for every entry, visible or not, and survive recomposition. This lets
    // getValue in focusProperties find a requester for any visible route.
    val focusRequesters = remember { allItems.associate { it.first to FocusRequester() }.toMutableMap() }
    // Reassigned on each composition so that focus sent to the dock zone lands on the Home entry.
    focusRequesters["HomeRoute"] = dock

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(cinemaDockHeight())
            .padding(horizontal = if (compact) 6.dp else 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Capped at 1240dp wide and centred by the enclosing Box on wide screens.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 1240.dp),
            shape = RoundedCornerShape(22.dp),
            color = Color(0xD9101825),
            tonalElevation = 0.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                items.forEach { (menuRoute, label, icon) ->
                    val selected = route.contains(menuRoute)
                    val requester = focusRequesters[menuRoute]

                    FocusableSurface(
                        onClick = { onNavigate(menuRoute) },
                        modifier = Modifier
                            .onPreviewKeyEvent(remember(zones) { DockUpKeyHandler(zones) })
                            .focusProperties {
                                // Left/right focus wraps around the visible entries
                                val currentIndex = items.indexOfFirst { it.first == menuRoute }
                                // The index is taken from the filtered list, so wrapping skips
                                // hidden entries. With 9 visible items, index 0 moves left to (0 -
                                // 1 + 9) % 9 = 8 and index 8 moves right to (8 + 1) % 9 = 0.
                                left = focusRequesters.getValue(items[(currentIndex - 1 + items.size) % items.size].first)
                                right = focusRequesters.getValue(items[(currentIndex + 1) % items.size].first)
                            }
                            .weight(1f)
                            .height(if (compact) 48.dp else 68.dp),
                        isSelected = selected,
                        area = AppFocusArea.Dock,
                        focusRequester = requester,
                        contentPadding = if (compact) 3.dp else 6.dp,
                        outlineColor = Color(0xE6243042),
                        content = { DockItemContent(route, menuRoute, compact, icon, label)() },
                    )
                }
            }
        }
        // Declared after the Surface, so it is drawn over the dock at the Box's bottom-end corner.
        Text(
            text = "v1.72",
            color = Color(0xFFB8C7DB),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 12.dp, bottom = 2.dp),
        )
    }
}
