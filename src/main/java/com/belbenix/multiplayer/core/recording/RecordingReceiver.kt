package com.belbenix.multiplayer.core.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the exact alarm of a scheduled job ("record.<id>", extra "id") and starts its
 * recording; after a reboot, when alarms are gone, it sets them again through restore().
 */
class RecordingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action.orEmpty()
        when {
            action == Intent.ACTION_BOOT_COMPLETED -> RecordingStore(context).restore()
            action.startsWith("record.") -> intent.getStringExtra("id")?.let { RecordingService.start(context, it) }
        }
    }
}
