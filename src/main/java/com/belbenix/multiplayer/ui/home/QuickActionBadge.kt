/*
 * Badge for a quick action. For index 1 with a non-null state it shows the size of the list that
 * pendingInboxMessages returns; in every other case it draws nothing.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.data.repository.pendingInboxMessages
import kotlinx.serialization.json.JsonObject

internal class QuickActionBadge(
    private val index: Int,
    private val state: JsonObject?
) {
  @Composable
  operator fun invoke(scope: BoxScope) {
    // Only the second quick action shows the pending inbox count
    val count: Int
    // A null state counts as zero, and so does a null list from pendingInboxMessages.
    if (index == 1 && state != null) {
      val list = state.pendingInboxMessages()
      count = if (list == null) 0 else list.size
    } else {
      count = 0
    }
    // A count of zero, from an empty or absent list, draws no badge at all.
    if (count > 0) {
      Badge {
        Text(text = count.toString())
      }
    }
  }
}
