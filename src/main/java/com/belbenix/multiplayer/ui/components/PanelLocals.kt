package com.belbenix.multiplayer.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.json.JsonObject

/**
 * Panel actions provided by the panel shell around the navigation host. Outside the shell every
 * action is a no-op.
 */
val LocalPanelActions: ProvidableCompositionLocal<PanelActions> = staticCompositionLocalOf { PanelActions() }

/**
 * Current panel state JSON (branding, customization, messages, trials, profiles, access state),
 * provided by the panel shell; null until the panel has answered.
 */
val LocalPanelState: ProvidableCompositionLocal<JsonObject?> = compositionLocalOf { null }
