package com.belbenix.multiplayer.core.player

/**
 * Decides how PlayerManager retries a failing or stalled stream. Each source (one channel or item)
 * gets two attempts per extension: the first retry stays on the current extension, the next moves
 * on, with delays of 1, 2, 4 and then 8 s. Apart from that, at most MAX_RECOVERIES retries may
 * happen within WINDOW_MS, so a stream that keeps dropping ends in an error instead of looping.
 * Times are SystemClock.elapsedRealtime() values; all calls come from the main thread.
 */
class PlaybackRecoveryPolicy {
    /** Retry with the source at extensionIndex after delayMs. */
    data class Action(val extensionIndex: Int, val delayMs: Long)

    /** No progress or buffering for this long counts as a stall. */
    val stallTimeoutMs: Long = 15_000L
    private var attempts = 0
    private val recoveries = ArrayDeque<Long>()
    private var progressSince: Long? = null

    /** Forgets everything; called for a new request, a user retry, a stop or a release. */
    fun reset() {
        attempts = 0
        recoveries.clear()
        progressSince = null
    }

    /** Playback is not moving forward (or was paused), so the progress streak starts again. */
    fun unstable() {
        progressSince = null
    }

    /** The next retry for the current source, or null when its retries or the overall budget are used up. */
    fun next(now: Long, extensionIndex: Int, sourceCount: Int): Action? {
        if (exhausted(now) || attempts >= ATTEMPTS_PER_EXTENSION * sourceCount.coerceAtLeast(1)) return null
        val index = if (attempts % ATTEMPTS_PER_EXTENSION == 0) extensionIndex else (extensionIndex + 1) % sourceCount.coerceAtLeast(1)
        val delay = (1_000L shl attempts.coerceAtMost(3))
        attempts += 1
        recoveries.addLast(now)
        return Action(index, delay)
    }

    /** True when MAX_RECOVERIES retries happened within the last WINDOW_MS. */
    fun exhausted(now: Long): Boolean {
        while (recoveries.isNotEmpty() && now - recoveries.first() > WINDOW_MS) recoveries.removeFirst()
        return recoveries.size >= MAX_RECOVERIES
    }

    /** A fallback source replaces the failed one and gets its own attempts. */
    fun sourceChanged() {
        attempts = 0
        progressSince = null
    }

    /**
     * Called on each tick with forward progress; true once progress has lasted RECOVERED_AFTER_MS,
     * which also gives the source its attempts back. positionMs is not needed: the caller reports
     * only ticks on which the position moved forward.
     */
    fun progress(now: Long, positionMs: Long): Boolean {
        val since = progressSince ?: now.also { progressSince = it }
        if (now - since < RECOVERED_AFTER_MS) return false
        attempts = 0
        return true
    }

    private companion object {
        const val ATTEMPTS_PER_EXTENSION = 2
        const val MAX_RECOVERIES = 12
        const val WINDOW_MS = 5 * 60_000L
        const val RECOVERED_AFTER_MS = 10_000L
    }
}
