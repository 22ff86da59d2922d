/*
 * Fetches a stream's short EPG and turns each listing into an EpgProgram. Each one gets HH:mm
 * labels in the default locale and time zone, a decoded title and description, and a flag for the
 * programme running now.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.data.remote.dto.XtreamFlexibleParser
import com.belbenix.multiplayer.data.remote.dto.asLongOrZero
import com.belbenix.multiplayer.domain.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ShortEpgLoader(
    private val repository: CatalogRepository,
    private val user: String,
    private val pass: String,
    private val limit: Int,
) : suspend (String) -> List<EpgProgram> {
    override suspend fun invoke(streamId: String): List<EpgProgram> {
        val raw = repository.api.getShortEpg(user, pass, streamId = streamId, limit = limit)
        // now is in seconds to match the listing timestamps.
        val now = System.currentTimeMillis() / 1000
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return raw.epgListings.orEmpty().map { item ->
            val start = item.startTimestamp.asLongOrZero()
            val stop = item.stopTimestamp.asLongOrZero()
            // A zero timestamp falls back to the raw start or end text. isNow needs both bounds:
            // start 1000, stop 2800 and now 2000 gives true, while now 2800 gives false. A blank
            // title becomes Programa.
            EpgProgram(
                title = XtreamFlexibleParser.decodeMaybeBase64(item.title).ifBlank { "Programa" },
                description = XtreamFlexibleParser.decodeMaybeBase64(item.description).takeIf { it.isNotBlank() },
                startTimeLabel = if (start > 0) fmt.format(Date(start * 1000)) else item.start.orEmpty(),
                endTimeLabel = if (stop > 0) fmt.format(Date(stop * 1000)) else item.end.orEmpty(),
                isNow = start > 0 && stop > 0 && now >= start && now < stop,
                startTimeMs = start * 1000L,
                endTimeMs = stop * 1000L,
            )
        }
    }
}
