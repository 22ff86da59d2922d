/*
 * Lists eight home sections; ordinal follows this declaration order.
 */
package com.belbenix.multiplayer.ui.navigation

enum class HomeDestination {
    Live,
    Movies,
    Series,
    Football,
    Recordings,
    Favorites,
    Account,
    Search,
}
