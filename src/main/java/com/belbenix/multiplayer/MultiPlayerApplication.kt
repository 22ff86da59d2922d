/*
 * Starts the app: sets up the panel URL, recovers interrupted recordings, then builds the shared
 * dependency container.
 */
package com.belbenix.multiplayer

import android.app.Application
import com.belbenix.multiplayer.core.di.AppContainer
import com.belbenix.multiplayer.core.network.PanelUrl
import com.belbenix.multiplayer.core.recording.RecordingStore

open class MultiPlayerApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        PanelUrl.initialize(this)
        // runCatching swallows recovery failures so the container is still created.
        runCatching { RecordingStore(this).recoverInterrupted() }
        container = AppContainer(this)
    }
}
