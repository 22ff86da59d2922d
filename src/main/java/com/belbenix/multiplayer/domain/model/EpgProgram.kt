/*
 * Holds one guide entry with display labels, an isNow flag, and millisecond bounds defaulting to
 * zero.
 */
package com.belbenix.multiplayer.domain.model

data class EpgProgram(
    val title: String,
    val description: String?,
    val startTimeLabel: String,
    val endTimeLabel: String,
    val isNow: Boolean = false,
    val startTimeMs: Long = 0,
    val endTimeMs: Long = 0
)
