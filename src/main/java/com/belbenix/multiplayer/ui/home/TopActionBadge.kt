/*
 * Badge content for a top action: it shows count as text when count is positive and draws nothing
 * for zero or negative counts.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TopActionBadge(
    private val count: Int,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun invoke(badgedBox: BoxScope) {
        if (count > 0) {
            Badge {
                Text(count.toString())
            }
        }
    }
}
