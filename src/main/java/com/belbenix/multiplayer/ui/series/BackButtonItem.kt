/*
 * Renders a back button as a lazy-list item, forwarding its clicks to the onBack callback given at
 * construction.
 */
package com.belbenix.multiplayer.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belbenix.multiplayer.ui.components.AppBackButton

internal class BackButtonItem(private val onBack: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AppBackButton(onClick = onBack)
    }
}
