/*
 * Button label for the maintenance retry: a checking message while busy, otherwise an invitation
 * to check again.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MaintenanceRetryLabel(private val busy: Boolean) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Text(if (busy) "Verificando…" else "Verificar novamente")
  }
}
