package com.belbenix.multiplayer.domain.model

/** The name of each constant is what Room stores as contentType. */
enum class ContentType { LIVE, MOVIE, SERIES, EPISODE }

/** Started and not finished: more than 8 s watched, and short of the end when the length is known. */
fun isContentInProgress(progressMs: Long, durationMs: Long): Boolean =
    progressMs > 8_000 && (durationMs <= 0 || progressMs < durationMs)
