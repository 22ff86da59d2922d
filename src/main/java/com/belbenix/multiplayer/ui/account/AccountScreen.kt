/*
 * Renders the profile-management screen: profile cards ordered left to right, a tile for creating
 * a new profile, dialogs for deleting and renaming, and a loading overlay. AccountScreen collects
 * AccountViewModel.uiState, builds focus requesters for each profile id, picks the initial focus
 * target, and passes all of it to AccountScreenContent for the body. User actions go back as
 * view-model calls or navigation callbacks. Each profile has a ProfileFocusTargets holding select,
 * rename and delete requesters. The buttons' focusProperties link those targets to the
 * neighbouring cards' targets, so arrow keys and tab move within a card's column and across cards,
 * with the last card leading to the new-profile tile.
 */
package com.belbenix.multiplayer.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.UserProfile
import com.belbenix.multiplayer.ui.components.AppInputField
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LoadingOverlay
import com.belbenix.multiplayer.ui.components.StyledAppAlertDialog
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.theme.BackgroundGraphite
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.CardDark
import com.belbenix.multiplayer.ui.theme.TextSecondary

/**
 * Shared width of the profile cards, their rename and delete buttons and the new-profile tile, so
 * every column lines up.
 */
private val ProfileCardSize = 150.dp

/**
 * Screen entry point. The dialogs open when pendingDeleteId or pendingRenameId is non-null and
 * close when the view model clears them, so the screen itself keeps no dialog state.
 */
@Composable
fun AccountScreen(
    viewModel: AccountViewModel,
    onBack: () -> Unit,
    onProfileActivated: () -> Unit,
    onNewProfile: () -> Unit,
    onActiveProfileDeleted: () -> Unit,
) {
    // The State holder is kept separately because AccountScreenContent receives the holder itself,
    // while this function reads values through the delegate below.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val isLoading = uiState.actionState is UiState.Loading
    val backFocus = remember { FocusRequester() }
    val newProfileFocus = remember { FocusRequester() }
    val profileIds = uiState.profiles.map { it.id }
    // Keyed on the id list, so a fresh set of focus requesters is created whenever profiles are
    // added, removed or reordered, and each current id always has an entry.
    val profileTargets = remember(profileIds) { profileIds.associateWith { ProfileFocusTargets() } }
    // Initial focus goes to the active profile, else the first profile, else the new-profile tile.
    // For example, profiles [A, B(active)] focus B's card, and an empty list focuses
    // newProfileFocus.
    val firstFocus = uiState.profiles.firstOrNull { it.isActive }
        ?: uiState.profiles.firstOrNull()
    // getValue cannot miss here, because firstFocus comes from the same profile list the map was
    // built from.
    val initialFocus = firstFocus?.let { profileTargets.getValue(it.id).select }
        ?: newProfileFocus
    AppScreenBackground(
        content = { AccountScreenContent(
            onBack, initialFocus, backFocus, newProfileFocus, profileIds, viewModel, onNewProfile,
            uiStateHolder, profileTargets, onProfileActivated,
        )() },
    )

    val deleteId = uiState.pendingDeleteId
    if (deleteId != null) {
        // If the pending id no longer matches a profile, the dialog shows an empty name.
        val pendingName = uiState.profiles.find { it.id == deleteId }?.displayName.orEmpty()
        // Dismissing and Cancelar both call cancelDelete. Excluir hands onActiveProfileDeleted to
        // confirmDelete, which is left to decide whether to call it.
        StyledAppAlertDialog(
            onDismissRequest = { viewModel.cancelDelete() },
            title = { Text("Excluir perfil") },
            text = {
                Text(
                    "Excluir \"$pendingName\" por completo? As credenciais serão removidas deste aparelho.",
                )
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.confirmDelete(onActiveProfileDeleted) },
                    modifier = Modifier.appFocusTarget(enabled = true),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                    ),
                ) {
                    Text("Excluir")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.cancelDelete() },
                    modifier = Modifier.appFocusTarget(enabled = true),
                ) {
                    Text("Cancelar")
                }
            },
            containerColor = CardDark,
            titleContentColor = BrandWhite,
            textContentColor = TextSecondary,
            shape = RoundedCornerShape(12.dp),
        )
    }

    val renameId = uiState.pendingRenameId
    if (renameId != null) {
        // While savingName is true, the field and both buttons, including their focus targets, are
        // disabled, so the name cannot change while a save is running.
        StyledAppAlertDialog(
            onDismissRequest = { viewModel.cancelRename() },
            title = { Text("Renomear perfil") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppInputField(
                        value = uiState.profileName,
                        onValueChange = viewModel::changeProfileName,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.savingName,
                        placeholder = { Text("Nome do perfil") },
                        isError = uiState.nameError != null,
                        singleLine = true,
                    )
                    // The error text appears under the field only when nameError is set, and the
                    // same condition marks the field with isError.
                    uiState.nameError?.let { error ->
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = viewModel::saveProfileName,
                    modifier = Modifier.appFocusTarget(enabled = !uiState.savingName),
                    enabled = !uiState.savingName,
                ) {
                    Text("Salvar")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::cancelRename,
                    modifier = Modifier.appFocusTarget(enabled = !uiState.savingName),
                    enabled = !uiState.savingName,
                ) {
                    Text("Cancelar")
                }
            },
        )
    }

    // Shown only while actionState is Loading. It does not depend on the rename save flag.
    LoadingOverlay(visible = isLoading)
}

/**
 * One profile column: a square card that activates the profile, then rename and delete buttons.
 * Missing neighbours are passed as null, which blocks sideways moves to the left or sends them to
 * the new-profile tile on the right.
 */
@Composable
internal fun ProfileCard(
    profile: UserProfile,
    focusTargets: ProfileFocusTargets,
    backFocus: FocusRequester,
    leftTargets: ProfileFocusTargets?,
    rightTargets: ProfileFocusTargets?,
    newProfileFocus: FocusRequester,
    onSelect: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier.width(ProfileCardSize),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card's directional moves come from ProfileCardFocusProperties. The active profile is
        // drawn as selected, which matches the ATIVO badge below.
        FocusableSurface(
            onClick = onSelect,
            contentPadding = 0.dp,
            modifier = Modifier
                .size(ProfileCardSize)
                .focusProperties(ProfileCardFocusProperties(backFocus, focusTargets, leftTargets, rightTargets, newProfileFocus)),
            isSelected = profile.isActive,
            focusRequester = focusTargets.select,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BackgroundGraphite),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = BrandWhite
                    )
                    Text(
                        text = profile.displayName,
                        color = BrandWhite,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
                    )
                    if (profile.isActive) {
                        Text(
                            text = "ATIVO",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        FocusableSurface(
            onClick = onRename,
            contentPadding = 8.dp,
            modifier = Modifier
                .width(ProfileCardSize)
                .focusProperties {
                    up = focusTargets.select
                    down = focusTargets.delete
                    // With no left neighbour the move is cancelled, so focus stays put instead of
                    // being searched for elsewhere.
                    left = leftTargets?.rename ?: FocusRequester.Cancel
                    // On the last card the move goes right to the new-profile tile.
                    right = rightTargets?.rename ?: newProfileFocus
                    next = focusTargets.delete
                    previous = focusTargets.select
                },
            focusRequester = focusTargets.rename,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Editar",
                    tint = BrandWhite,
                    modifier = Modifier.size(20.dp)
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        FocusableSurface(
            onClick = onDelete,
            contentPadding = 8.dp,
            modifier = Modifier
                .widthIn(ProfileCardSize)
                .focusProperties {
                    up = focusTargets.rename
                    // Delete is the bottom of the column, so moving down is blocked.
                    down = FocusRequester.Cancel
                    left = leftTargets?.delete ?: FocusRequester.Cancel
                    right = rightTargets?.delete ?: newProfileFocus
                    // Tab order runs select, rename, delete and then the next card's select,
                    // ending at the new-profile tile after the last card.
                    next = rightTargets?.select ?: newProfileFocus
                    previous = focusTargets.rename
                },
            focusRequester = focusTargets.delete,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Excluir",
                    tint = BrandWhite,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}

/**
 * The trailing add tile. Only its square surface takes focus, and the spacer below it keeps its
 * footprint close to a profile column.
 */
@Composable
internal fun NewProfileCard(
    focusRequester: FocusRequester,
    backFocus: FocusRequester,
    leftTargets: ProfileFocusTargets?,
    onNew: () -> Unit,
) {
    Column(
        modifier = Modifier.width(ProfileCardSize),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FocusableSurface(
            onClick = onNew,
            contentPadding = 0.dp,
            modifier = Modifier
                .size(ProfileCardSize)
                .focusProperties {
                    up = backFocus

                    // Moving down and moving right are both blocked because nothing sits below or
                    // after this tile.
                    down = FocusRequester.Cancel
                    // Moving left goes to the last profile's card. With no profiles the move is
                    // cancelled.
                    left = leftTargets?.select ?: FocusRequester.Cancel
                    right = FocusRequester.Cancel
                    // Tab wraps from this last control back to the back button.
                    next = backFocus
                    // Shift-tab returns to the last profile's delete button, the end of that
                    // card's tab order, or to the back button when there are no profiles.
                    previous = leftTargets?.delete ?: backFocus
                },
            focusRequester = focusRequester,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BackgroundGraphite),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Novo Perfil",
                    modifier = Modifier.size(48.dp),
                    tint = BrandWhite
                )
            }
        }

        // Espaço reservado igual à linha de ícones (padding vertical + ícone) para alinhar rodapé dos tiles.
        Spacer(
            modifier = Modifier.height(10.dp + 18.dp + 16.dp)
        )
    }
}

/** Moves focus from a profile's card: up to the back button, down to rename, sideways to the neighbours. */
internal fun applyFocusProperties(
    backFocus: FocusRequester,
    targets: ProfileFocusTargets,
    leftTargets: ProfileFocusTargets?,
    rightTargets: ProfileFocusTargets?,
    newProfileFocus: FocusRequester,
    props: FocusProperties,
) {
    // Tab and shift-tab mirror the button chain: next enters this card's rename, and previous goes
    // to the left neighbour's delete, the last control of that column, or to the back button when
    // this is the first card.
    props.up = backFocus
    props.down = targets.rename
    props.left = leftTargets?.select ?: FocusRequester.Cancel
    props.right = rightTargets?.select ?: newProfileFocus
    props.next = targets.rename
    props.previous = leftTargets?.delete ?: backFocus
}
