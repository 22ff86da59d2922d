package com.belbenix.multiplayer.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: String,
    val name: String,
    val parentId: String? = null,
)

/**
 * The built-in categories that lead the server's lists; their ids are the ones the repository and
 * the view models test for ("all", "recent", "favorites", "continue_watching").
 */
object CatalogIds {
    fun allCategory() = Category("all", "Todos")
    fun recentCategory() = Category("recent", "Recentes")
    fun favoritesCategory() = Category("favorites", "Favoritos")
    private fun continueWatchingCategory() = Category("continue_watching", "Continuar assistindo")

    /** Movie and series sidebars: all, continue watching and favourites, then the server's. */
    fun vodSidebar(categories: List<Category>): List<Category> =
        listOf(allCategory(), continueWatchingCategory(), favoritesCategory()) + categories
}
