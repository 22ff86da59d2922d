package com.belbenix.multiplayer.ui.components

import androidx.compose.ui.focus.FocusRequester

class AppFocusZones {
    val dock = FocusRequester()
    private val targets = AppFocusArea.entries.associateWith { linkedSetOf<FocusRequester>() }
    private val last = mutableMapOf<AppFocusArea, FocusRequester>()

    fun register(area: AppFocusArea, target: FocusRequester) {
        targets.getValue(area) += target
    }

    fun unregister(area: AppFocusArea, target: FocusRequester) {
        targets.getValue(area) -= target
        if (last[area] === target) last.remove(area)
    }

    fun focused(area: AppFocusArea, target: FocusRequester) {
        last[area] = target
    }

    // Tries the last focused target of the area first, then the others in registration order
    fun request(area: AppFocusArea): Boolean {
        val registered = targets.getValue(area)
        val remembered = last[area]?.takeIf(registered::contains)
        return listOfNotNull(remembered).plus(registered.toList()).distinct()
            .any { runCatching { it.requestFocus(); true }.getOrDefault(false) }
    }

    fun hasFocusedTarget(): Boolean = last.isNotEmpty()

    fun body(): Boolean = request(AppFocusArea.Body)

    fun header(): Boolean = request(AppFocusArea.Header)

    fun menu(): Boolean = request(AppFocusArea.Dock)
}
