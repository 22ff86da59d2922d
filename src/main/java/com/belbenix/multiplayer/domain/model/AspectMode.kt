package com.belbenix.multiplayer.domain.model

/** Video scaling modes, with the label the settings show; next() cycles FIT, FILL, CROP, ZOOM and back to FIT. */
enum class AspectMode(val label: String) {
    FIT("Ajustar"), FILL("Preencher"), CROP("Cortar"), ZOOM("Zoom");

    fun next(): AspectMode = entries[(ordinal + 1) % entries.size]
}
