package com.belbenix.multiplayer.domain.model

/** Video scaling modes; next() cycles FIT, FILL, CROP, ZOOM and back to FIT. */
enum class AspectMode {
    FIT, FILL, CROP, ZOOM;

    fun next(): AspectMode = entries[(ordinal + 1) % entries.size]
}
