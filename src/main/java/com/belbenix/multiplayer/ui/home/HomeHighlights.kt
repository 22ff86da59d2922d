/*
 * Accepts a poster as a highlight only if it is a movie with a non-blank title, a trimmed
 * description that is not a listed placeholder (compared in lowercase), and an http or https
 * backdrop.
 */
package com.belbenix.multiplayer.ui.home

fun HomePoster.isCompleteHighlight(): Boolean {
    val cleanDescription = description.trim()
    val cleanBackdrop = backdrop.orEmpty().trim()
    return kind == "movie" &&
            title.isNotBlank() &&
            cleanDescription.isNotBlank() &&
            cleanDescription.lowercase() !in setOf("null", "n/a", "na", "-", "sem descrição", "sem sinopse", "sinopse não disponível", "descrição não disponível") &&
            (cleanBackdrop.startsWith("https://") || cleanBackdrop.startsWith("http://"))
}
