/*
 * Keeps the watch appointments in memory and in one JSON file of the app's files dir. add checks
 * a candidate with WatchAppointmentRules and returns the rule's message, or null once stored.
 */
package com.belbenix.multiplayer.data.repository

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class WatchAppointmentStore(context: Context) {
    /**
     * On finishWrite, AtomicFile replaces the file with the newly written one, and failWrite
     * restores the previous contents.
     */
    private val file = AtomicFile(File(context.filesDir, "watch_appointments.json"))
    private val serializer = ListSerializer(WatchAppointment.serializer())
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The list is loaded once at construction, and a missing or unreadable file gives an empty
     * list.
     */
    private val _items = MutableStateFlow(
        runCatching { json.decodeFromString(serializer, file.readFully().decodeToString()) }.getOrDefault(emptyList())
    )
    val items: StateFlow<List<WatchAppointment>> = _items.asStateFlow()

    /**
     * Synchronized on the store so concurrent add, cancel and handled calls cannot lose each
     * other's updates to _items.
     */
    @Synchronized
    fun add(appointment: WatchAppointment): String? {
        WatchAppointmentRules.error(_items.value, appointment, System.currentTimeMillis())?.let { return it }
        save(_items.value + appointment)
        return null
    }

    @Synchronized
    fun cancel(id: String) = save(_items.value.filterNot { it.id == id })

    /**
     * Every entry with the id is marked, and an unknown id rewrites the unchanged list.
     */
    @Synchronized
    fun handled(id: String) = save(_items.value.map { if (it.id == id) it.copy(handled = true) else it })

    /**
     * The state flow is set even when writing fails, so memory may hold items the file lacks until
     * the next successful save.
     */
    private fun save(items: List<WatchAppointment>) {
        val out = file.startWrite()
        runCatching { out.write(json.encodeToString(serializer, items).toByteArray()); file.finishWrite(out) }
            .onFailure { file.failWrite(out) }
        _items.value = items
    }
}
