/*
 * Picks colors by luminance. readableOn chooses black or white content for a background.
 * readableFocusBackground blends an accent into a base color and darkens the result if it is too
 * bright.
 */
package com.belbenix.multiplayer.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

fun readableOn(background: Color): Color {
    return if (background.luminance() > 0.179f) Color.Black else Color.White
}

fun readableFocusBackground(base: Color, accent: Color, amount: Float): Color {
    val candidate = lerp(base, accent, amount)
    if (candidate.luminance() <= ReadableFocusThreshold) return candidate

    // Scurisce il colore verso il nero solo quanto basta per restare sotto la soglia di luminanza.
    var low = 0f
    var high = 1f
    // Sixteen halvings narrow the black-to-candidate blend factor to within 1/65536. Low starts at
    // pure black and only moves to points at or under the threshold, so the returned color never
    // exceeds it.
    repeat(16) {
        val midpoint = (low + high) / 2f
        if (lerp(Color.Black, candidate, midpoint).luminance() > ReadableFocusThreshold) {
            high = midpoint
        } else {
            low = midpoint
        }
    }
    return lerp(Color.Black, candidate, low)
}

private const val ReadableFocusThreshold = 0.14f
