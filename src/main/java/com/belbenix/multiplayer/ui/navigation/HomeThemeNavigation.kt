/*
 * Decides from theme and current route text whether cinema navigation is shown.
 */
package com.belbenix.multiplayer.ui.navigation

/**
 * Matching is by substring, so "app.LoginRoute" also returns false, as does any route on
 * "classic".
 */
fun showCinemaNavigation(theme: String, route: String): Boolean =
    theme != "classic" &&
        route.isNotBlank() &&
        listOf("LoginRoute", "LoadingRoute", "FullscreenPlayerRoute").none(route::contains)
