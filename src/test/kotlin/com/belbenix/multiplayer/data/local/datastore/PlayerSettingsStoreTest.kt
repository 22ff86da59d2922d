/*
 * Checks that PlayerSettingsStore.update applies its transform and persists the result, so that
 * current() reads it back afterwards.
 */
package com.belbenix.multiplayer.data.local.datastore

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.multiplayer.domain.model.AspectMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlayerSettingsStoreTest {
    @Test
    fun updateRunsTheTransformOnTheCallersThreadAndPersists() = runBlocking {
        val store = PlayerSettingsStore(ApplicationProvider.getApplicationContext())
        val caller = Thread.currentThread()
        var transformThread: Thread? = null
        // runBlocking keeps the test on one thread, so assertSame can compare the thread the
        // transform ran on with the caller captured just before.
        store.update { transformThread = Thread.currentThread(); it.copy(defaultAspect = AspectMode.CROP, controlsTimeoutSec = 15) }
        assertSame(caller, transformThread)
        assertEquals(PlayerSettings(defaultAspect = AspectMode.CROP, controlsTimeoutSec = 15), store.current())
    }
}
