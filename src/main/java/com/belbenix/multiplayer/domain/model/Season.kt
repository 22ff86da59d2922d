package com.belbenix.multiplayer.domain.model

// Data class that represents a specific season
data class Season(
    val seasonNumber: Int,
    val name: String?,
    val episodes: List<Episode>
)
