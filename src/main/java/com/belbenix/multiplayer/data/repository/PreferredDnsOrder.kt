package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.PanelDns

// Orders the DNS entry matching the preferred URL first.
class PreferredDnsOrder(
    private val preferred: String
) : Comparator<PanelDns> {
    override fun compare(o1: PanelDns, o2: PanelDns): Int = compareValues(
        o2.url.trimEnd().equals(preferred.trimEnd(), ignoreCase = true),
        o1.url.trimEnd().equals(preferred.trimEnd(), ignoreCase = true)
    )
}
