package com.belbenix.multiplayer.data.mapper

import com.belbenix.multiplayer.domain.model.Episode

class XtreamMapperMapSeriesDetailsLambdaInlinedSortedByClosure45x1 : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = a.episodeNumber.compareTo(b.episodeNumber)
}
