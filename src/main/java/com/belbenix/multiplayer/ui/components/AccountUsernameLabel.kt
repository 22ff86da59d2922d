/*
 * Shows the signed-in account's username in the medium title style. The State is read on each
 * composition, so a change of account updates the text, and a null account shows empty text.
 */
package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.belbenix.multiplayer.domain.model.AccountInfo

internal class AccountUsernameLabel(
    private val account: State<AccountInfo?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(account.value?.username.orEmpty(), style = MaterialTheme.typography.titleMedium)
    }
}
