/*
 * A serializable record of one owner's scheduled viewing of a live channel, with start and end as
 * epoch-millisecond instants.
 */
package com.belbenix.multiplayer.data.repository

import com.belbenix.multiplayer.domain.model.LiveChannel
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class WatchAppointment(
    val id: String = UUID.randomUUID().toString(),
    val owner: String,
    val title: String,
    val startsAt: Long,
    val endsAt: Long,
    val channel: LiveChannel,
    val handled: Boolean = false
)
