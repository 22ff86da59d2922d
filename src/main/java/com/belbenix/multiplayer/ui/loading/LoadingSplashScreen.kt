package com.belbenix.multiplayer.ui.loading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.components.AppLaunchSplash
import com.belbenix.multiplayer.ui.components.appFocusTarget

/**
 * Splash shown while the catalog preloads: the panel branding (wallpaper, logo and app name, as
 * saved by the last panel fetch), the progress message and bar. The preload starts when the
 * screen enters composition and [onFinished] runs once it succeeds. On an error the message is
 * shown with a retry button that starts the preload again.
 */
@Composable
fun LoadingSplashScreen(viewModel: LoadingViewModel, onFinished: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(viewModel) { viewModel.preloadCatalog() }
    LaunchedEffect(state.loadState) {
        if (state.loadState is UiState.Success) onFinished()
    }
    Box(Modifier.fillMaxSize()) {
        AppLaunchSplash()
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = state.message,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            if (state.loadState is UiState.Error) {
                Button(
                    onClick = viewModel::preloadCatalog,
                    modifier = Modifier.appFocusTarget(autoFocus = true)
                ) { Text("Tentar novamente") }
            } else {
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
                )
            }
        }
    }
}
