package com.belbenix.multiplayer.ui.components

/**
 * Describes a reported item; type defaults to "movie", other fields to empty.
 */
data class ContentReportContext(
    val id: String = "",
    val type: String = "movie",
    val title: String = "",
    val season: String = ""
)
