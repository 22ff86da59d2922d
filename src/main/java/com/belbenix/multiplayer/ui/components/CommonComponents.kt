/*
 * Shared Compose building blocks: a two-part brand wordmark, a full-size container that picks a
 * loading, offline, empty, error or content view from a UiState, and a dimmed spinner overlay.
 * StateContent keeps no state of its own. Callers pass the current UiState on each recomposition
 * and the matching branch is drawn, with Refreshing and Success both handing their data to the
 * content lambda. The three functions do not depend on each other and can be used in any order.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.theme.BackgroundBlack
import com.belbenix.multiplayer.ui.theme.BrandWhite

/* =========================
   COMPONENTES DE MARCA
   ========================= */

@Composable
fun BrandTitle(
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // compact picks headlineMedium for tight spaces and otherwise displayLarge. Both Text parts
    // get the same style so the two words render at one size.
    val style =
        if (compact)
            MaterialTheme.typography.headlineMedium
        else
            MaterialTheme.typography.displayLarge

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // softWrap = false with maxLines = 1 keeps each half on a single line, so the wordmark
        // never wraps and any overflow is clipped.
        Text(
            text = stringResource(R.string.brand_multi),
            color = BrandWhite,
            softWrap = false,
            maxLines = 1,
            style = style
        )

        // The space is prepended in code, not taken from the resource, to separate the white first
        // word from the primary-colored second word.
        Text(
            text = " " + stringResource(R.string.brand_player),
            color = MaterialTheme.colorScheme.primary,
            softWrap = false,
            maxLines = 1,
            style = style
        )
    }
}


/* =========================
   ESTADOS DE UI
   ========================= */

@Composable
fun <T> StateContent(
    state: UiState<T>,
    onRetry: (() -> Unit)? = null,
    errorMessage: String = stringResource(R.string.error_empty),
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit
) {
    // fillMaxSize with Center alignment centers every state view in the space the caller's
    // modifier allows.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        // Only the branch for the current state is drawn. The content lambda runs only for
        // Refreshing and Success.
        when (state) {

            /* ========= LOADING ========= */

            UiState.Loading -> {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = "Carregando conteúdo…",
                        color = BrandWhite,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "Aguarde enquanto buscamos as informações",
                        color = BrandWhite.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            /* ========= OFFLINE ========= */

            UiState.Offline -> {
                Text(
                    text = stringResource(R.string.error_offline),
                    color = BrandWhite
                )
            }

            /* ========= EMPTY ========= */

            UiState.Empty -> {
                // Empty shows errorMessage, which defaults to the error_empty resource, so a
                // screen can supply its own empty text.
                Text(
                    text = errorMessage,
                    color = BrandWhite
                )
            }

            /* ========= ERROR ========= */

            is UiState.Error -> {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = state.message,
                        color = BrandWhite
                    )
                    // The retry button appears only when a callback is given. With a null onRetry,
                    // the error shows just its message.
                    if (onRetry != null) {
                        Button(
                            onClick = onRetry,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .appFocusTarget(true)
                        ) {
                            Text("Tentar novamente")
                        }
                    }
                }
            }

            /* ========= REFRESHING (mantém conteúdo) ========= */

            is UiState.Refreshing -> {
                // Refreshing draws the same content as Success, so already loaded data stays
                // visible during a reload instead of switching to the loading view.
                content(state.data)
            }

            /* ========= SUCCESS ========= */

            is UiState.Success -> {
                content(state.data)
            }
        }
    }
}


/* =========================
   OVERLAY GLOBAL
   ========================= */

@Composable
fun LoadingOverlay(
    visible: Boolean
) {
    // Returning early emits nothing while hidden, so the overlay neither takes space nor covers
    // the screen.
    if (!visible) return

    // A 15% black scrim dims the whole area without hiding it, with the 48 dp spinner centered on
    // top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundBlack.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = MaterialTheme.colorScheme.primary
        )
    }
}
