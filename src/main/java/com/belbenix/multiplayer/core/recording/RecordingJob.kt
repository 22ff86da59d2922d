package com.belbenix.multiplayer.core.recording

/**
 * One recording as kept in recordings.json; start and end are epoch milliseconds. status is one of
 * scheduled, queued, recording, stopping, done, cancelled, interrupted or error; detail holds the
 * reason of the last failure and bytes the size written so far.
 */
data class RecordingJob(
    val id: String,
    val title: String,
    val start: Long,
    val end: Long,
    val status: String,
    val detail: String = "",
    val bytes: Long = 0L,
    val channelId: String = "",
    val programStart: Long = 0L,
) {
    val startTimeMillis: Long get() = start
    val durationMinutes: Int get() = ((end - start) / 60_000).toInt()
    val fileSize: Long get() = bytes
    /** The failure text, only for jobs that failed or were interrupted. */
    val error: String get() = if (status == "error" || status == "interrupted") detail else ""
}
