/*
 * Draws the home screen: a full-size focusable box that sends key events to a remembered
 * HomeKeyHandler, layers a wallpaper, a scrim and two corner glows, then stacks a header bar above
 * the card stage. Branding and the ticker come from the panel JSON first and fall back to uiState.
 * Card and featured-match clicks write focus through viewModel.updateHomeFocus before acting, and
 * navigation goes out through onNavigate. The class is built with all its inputs and then called
 * like a function with the scaffold padding inside composition.
 */
package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle

import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.AppWallpaper
import com.belbenix.multiplayer.ui.components.PanelActions
import com.belbenix.multiplayer.ui.navigation.HomeDestination

import kotlinx.serialization.json.JsonObject

/**
 * The same showExitDialog state object is passed to both HomeKeyHandler and HomeFooter, so both
 * work on one shared dialog flag.
 */
internal class HomeScreenContent(
    private val lifecycle: Lifecycle,
    private val viewModel: HomeViewModel,
    private val cardKeys: List<String>,
    private val panelActions: PanelActions,
    private val onOpenSettings: () -> Unit,
    private val onNavigate: (HomeDestination) -> Unit,
    private val cards: List<BobHomeAction>,
    private val rootFocusRequester: FocusRequester,
    private val showExitDialog: MutableState<Boolean>,
    private val panelState: JsonObject?,
    private val uiState: State<HomeUiState>,
    private val focus: HomeFocusState,
    private val selectedIndex: Int,
    private val useHorizontalCards: Boolean,
    private val cardDimAlpha: Float,
    private val customization: JsonObject?,
) {
    @Composable
    operator fun invoke(
        padding: PaddingValues
    ) {
        // The handler is rebuilt only when one of the listed keys changes; otherwise the same
        // instance survives recomposition.
        val onPreviewKey =
            remember(
                lifecycle,
                viewModel,
                cardKeys,
                panelActions,
                onOpenSettings,
                onNavigate,
                cards,
            ) {
                HomeKeyHandler(
                    lifecycle,
                    viewModel,
                    cardKeys,
                    onNavigate,
                    cards,
                    panelActions,
                    onOpenSettings,
                    showExitDialog,
                )
            }

        // Order matters here: focusRequester sits before focusable so requestFocus reaches this
        // node, and onPreviewKeyEvent sees keys before any focused child does. Padding comes
        // before background, so the padded edge is not painted.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .onPreviewKeyEvent(onPreviewKey)
                    .focusRequester(rootFocusRequester)
                    .focusable()
                    .background(Color(0xFF08090D)),
        ) {
            // A panel wallpaper_url wins only when it is non-blank; a missing branding object, a
            // missing key or a value like "  " all fall back to uiState branding.
            val wallpaper =
                panelState?.obj("branding")?.text("wallpaper_url")?.takeIf {
                    it.isNotBlank()
                } ?: uiState.value.branding.wallpaperUrl
            // Same fallback rule as the wallpaper, applied to logo_url.
            val logo =
                panelState?.obj("branding")?.text("logo_url")?.takeIf { it.isNotBlank() }
                    ?: uiState.value.branding.logoUrl
            // Box children paint in order, so the wallpaper sits underneath and the scrim and
            // glows draw over it.
            AppWallpaper(wallpaper)
            // Translucent scrim over the wallpaper
            Box(modifier = Modifier.fillMaxSize().background(Color(0x77080F1B)))

            // Top-left glow: a 220dp radial gradient from primary at 18% alpha to transparent.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .size(220.dp)
                        .background(
                            brush =
                                Brush.radialGradient(
                                    listOf(
                                        MaterialTheme.colorScheme.primary
                                            .copy(alpha = 0.18f),
                                        Color.Transparent,
                                    ),
                                ),
                        ),
            )
            // Bottom-right glow: larger at 260dp and fainter at 10% alpha.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(260.dp)
                        .background(
                            brush =
                                Brush.radialGradient(
                                    listOf(
                                        MaterialTheme.colorScheme.primary
                                            .copy(alpha = 0.10f),
                                        Color.Transparent,
                                    ),
                                ),
                        ),
            )

            val headerAccount = uiState.value.accountInfo
            // Without account info the left label is an empty string rather than null.
            val headerLeftLabel = headerAccount?.username.orEmpty()
            val headerRightLabel = headerAccount?.expDate
            // Takes the first message with delivery_type "ticker" whose status is "pending" or
            // "delivered". The result is null when there is no messages array or nothing matches.
            val headerTicker =
                panelState?.items("messages")?.firstOrNull {
                    (
                        it.text("delivery_type") == "ticker" &&
                            it.text("status") in setOf("pending", "delivered")
                    )
                }
            // -1 means no header action is highlighted while focus is in another area.
            val selectedHeaderAction = if (focus.area == HomeFocusArea.Header) focus.headerAction else -1
            val headerBarInteractions =
                remember(
                    viewModel,
                    panelActions,
                    onOpenSettings,
                ) {
                    HeaderActionHandler(
                        viewModel,
                        panelActions,
                        onOpenSettings,
                    )
                }
            val featuredMatch = uiState.value.featuredMatch
            val matchesState = uiState.value.matchesState
            // Only the exact value "glass" turns this on; a null customization or any other value
            // gives false.
            val showGlassCards = customization?.text("card_style") == "glass"

            // The callback updates focus to the tapped card's key in the Cards area and pulls
            // focus back to the root so key handling continues after a pointer click.
            // selectedIndex is a remember key, so the comparison below always uses the current
            // selection.
            val onSelectCard: (Int) -> Unit =
                remember(
                    viewModel,
                    focus,
                    cards,
                    selectedIndex,
                    onOpenSettings,
                    panelActions,
                    onNavigate,
                ) {
                    { index ->
                        viewModel.updateHomeFocus(
                            focus.copy(
                                selectedCard = cards[index].key,
                                area = HomeFocusArea.Cards,
                            ),
                        )
                        rootFocusRequester.requestFocus()
                        // A click on the already selected card triggers its action
                        if (index == selectedIndex) {
                            // First tap selects, second tap activates. With selectedIndex 2,
                            // tapping card 0 only moves the selection, while tapping card 2 also
                            // runs selectAction for it.
                            selectAction(
                                viewModel,
                                onOpenSettings,
                                panelActions,
                                onNavigate,
                                cards[index],
                            )
                        }
                    }
                }

            // Marks the Game area as focused before navigating, so focus state points at the
            // featured match when the screen is left.
            val onFeaturedClick: () -> Unit =
                remember(viewModel, focus, onNavigate) {
                    {
                        viewModel.updateHomeFocus(
                            focus.copy(area = HomeFocusArea.Game),
                        )
                        onNavigate(HomeDestination.Football)
                    }
                }

            // Top arrangement keeps the header pinned at the top, with the stage filling the space
            // below it.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BobPlayerHeaderBar(
                    headerLeftLabel,
                    headerRightLabel,
                    logo,
                    headerTicker,
                    selectedHeaderAction,
                    headerBarInteractions,
                )
                // weight(1f) gives the stage all the height left under the header bar. The footer
                // slot is a lambda that builds a new HomeFooter and invokes it each time the stage
                // calls the slot.
                BobPlayerHomeStage(
                    cards,
                    selectedIndex,
                    focus.area,
                    useHorizontalCards,
                    featuredMatch,
                    matchesState,
                    cardDimAlpha,
                    showGlassCards,
                    onSelectCard,
                    onFeaturedClick,
                    { HomeFooter(
                        focus,
                        viewModel,
                        panelActions,
                        onNavigate,
                        uiState,
                        showExitDialog,
                    )() },
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }
        }
    }
}
