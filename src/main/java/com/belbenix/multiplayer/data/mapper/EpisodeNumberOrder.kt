/*
 * Sorts episodes by ascending episode number; equal numbers compare as equal.
 */
package com.belbenix.multiplayer.data.mapper

import com.belbenix.multiplayer.domain.model.Episode

class EpisodeNumberOrder : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = a.episodeNumber.compareTo(b.episodeNumber)
}
