package com.belbenix.multiplayer.ui.account

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.belbenix.multiplayer.R
import com.belbenix.multiplayer.ui.components.appFocusTarget

internal class AccountScreenAccountScreenClosure4(
    private val viewModel: AccountViewModel,
    private val uiState: State<AccountUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = viewModel::saveProfileName,
            modifier = Modifier.appFocusTarget(!uiState.value.savingName),
            enabled = !uiState.value.savingName,
            content = { Text(stringResource(R.string.action_save)) },
        )
    }
}
