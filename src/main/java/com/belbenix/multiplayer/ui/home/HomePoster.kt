package com.belbenix.multiplayer.ui.home

/**
 * Equality compares every field; backdrop, description, progress, year, rating and quality
 * default when omitted.
 */
data class HomePoster(
    val id: String,
    val title: String,
    val image: String?,
    val kind: String,
    val backdrop: String? = null,
    val description: String = "",
    val progress: Float = 0f,
    val year: String = "",
    val rating: String = "",
    val quality: String = ""
)
