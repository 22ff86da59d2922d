/*
 * Renders a profile picker: a heading, a subtitle, a horizontally scrolling row of profile cards,
 * a new-profile card at the end of that row, and an error message when one is present, with a back
 * button drawn over the top-left corner. Select, rename, delete and new-profile actions go to
 * AccountViewModel. Each card is given the focus targets of the cards beside it, so directional
 * navigation moves across the row. Every id in the state's profiles and in profileIds needs an
 * entry in profileTargets, because the lookups use getValue, which throws when a key is missing.
 */
package com.belbenix.multiplayer.ui.account

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

/**
 * Holds the screen's callbacks, focus requesters and state, and is called like a composable
 * function through invoke.
 */
internal class AccountScreenContent(
    private val onBack: () -> Unit,
    private val entryFocus: FocusRequester,
    private val backFocus: FocusRequester,
    private val newProfileFocus: FocusRequester,
    private val profileIds: List<String>,
    private val viewModel: AccountViewModel,
    private val onNewProfile: () -> Unit,
    private val uiState: State<AccountUiState>,
    private val profileTargets: Map<String, ProfileFocusTargets>,
    private val onProfileActivated: () -> Unit
) {

    @Composable
    operator fun invoke() {
        // Reading the State's value during composition subscribes this content, so it recomposes
        // whenever uiState changes.
        val state = uiState.value
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
        // The top padding comes before verticalScroll, so it stays fixed outside the scrolling
        // area; the inner horizontal and vertical padding scrolls with the content.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(top = 64.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                "Quem está assistindo?",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = BrandWhite,
                textAlign = TextAlign.Center,
            )
            Text(
                "Selecione um perfil ou adicione uma nova conta",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp, bottom = 36.dp),
            )

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Neighbours are looked up by index in profileIds rather than in
                    // state.profiles, so the two lists need the same order. With three profiles,
                    // index 0 gets a null left neighbour from getOrNull(-1), and index 2 gets a
                    // null right neighbour from getOrNull(3).
                    state.profiles.forEachIndexed { index, profile ->
                        val focusTargets = profileTargets.getValue(profile.id)
                        val leftTargets = profileIds.getOrNull(index - 1)?.let(profileTargets::getValue)
                        val rightTargets = profileIds.getOrNull(index + 1)?.let(profileTargets::getValue)
                        // Keying remember on these values keeps the same lambda across
                        // recompositions and builds a new one only when the view model, the
                        // profile or the activation callback changes.
                        val onSelect = remember(viewModel, profile, onProfileActivated) {
                            { viewModel.selectProfile(profile.id, onProfileActivated) }
                        }
                        // Rename and delete do not depend on onProfileActivated, so they are keyed
                        // only on the view model and the profile.
                        val onRename = remember(viewModel, profile) {
                            { viewModel.requestRename(profile.id) }
                        }
                        val onDelete = remember(viewModel, profile) {
                            { viewModel.requestDelete(profile.id) }
                        }
                        ProfileCard(
                            profile = profile,
                            focusTargets = focusTargets,
                            backFocus = backFocus,
                            leftTargets = leftTargets,
                            rightTargets = rightTargets,
                            newProfileFocus = newProfileFocus,
                            onSelect = onSelect,
                            onRename = onRename,
                            onDelete = onDelete,
                        )
                    }
                    // The new-profile card's left neighbour is the last id in profileIds; when
                    // that list is empty it has no left neighbour.
                    NewProfileCard(
                        focusRequester = newProfileFocus,
                        backFocus = backFocus,
                        leftTargets = profileIds.lastOrNull()?.let(profileTargets::getValue),
                        onNew = remember(viewModel, onNewProfile) {
                            { viewModel.prepareNewProfile(onNewProfile) }
                        },
                    )
                }
            }

            (state.actionState as? UiState.Error)?.message?.let { message ->
                Text(
                    message,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 20.dp),
                )
            }
        }

        // Because it comes after the Column inside the Box, the back button is drawn above the
        // scrolling content. It is aligned to the Box, so it does not move when the column
        // scrolls.
        IconButton(
            onClick = onBack,
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    // Moving down or forward from the back button lands on the entry focus.
                    .focusProperties {
                        down = entryFocus
                        next = entryFocus
                    }
                    .appFocusTarget(true, backFocus),
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Voltar",
                tint = BrandWhite,
            )
        }
        }
    }
}
