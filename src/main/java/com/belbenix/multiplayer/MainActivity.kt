package com.belbenix.multiplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.belbenix.multiplayer.ui.AppViewModelFactory
import com.belbenix.multiplayer.ui.components.PanelConnectedShell
import com.belbenix.multiplayer.ui.navigation.LoadingRoute
import com.belbenix.multiplayer.ui.navigation.LoginRoute
import com.belbenix.multiplayer.ui.navigation.MultiPlayerNavHost
import com.belbenix.multiplayer.ui.theme.MultiPlayerTheme

/**
 * The app's one activity: the panel shell around the navigation host. It starts at Loading when
 * the stored session (or a profile the panel still lists for this device) can be restored, and at
 * Login otherwise; a session the panel shell signs in later restarts the host at Loading.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as MultiPlayerApplication).container
        val factory = AppViewModelFactory(container)
        setContent {
            MultiPlayerTheme {
                var start by remember { mutableStateOf<Any?>(null) }
                var session by remember { mutableIntStateOf(0) }
                LaunchedEffect(Unit) {
                    val auth = container.authRepository
                    val restored = runCatching { auth.restoreSession() != null && auth.hasActiveSession() }.getOrDefault(false)
                    start = if (restored) LoadingRoute else LoginRoute
                }
                PanelConnectedShell(container, onSessionReady = { start = LoadingRoute; session++ }) {
                    start?.let { destination -> key(session) { MultiPlayerNavHost(container, destination, factory) } }
                }
            }
        }
    }
}
