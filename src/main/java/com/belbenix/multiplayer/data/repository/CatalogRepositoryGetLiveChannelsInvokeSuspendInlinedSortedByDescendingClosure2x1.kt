package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.WatchHistoryItem

class CatalogRepositoryGetLiveChannelsInvokeSuspendInlinedSortedByDescendingClosure2x1 : Comparator<WatchHistoryItem> {
    override fun compare(a: WatchHistoryItem, b: WatchHistoryItem): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
