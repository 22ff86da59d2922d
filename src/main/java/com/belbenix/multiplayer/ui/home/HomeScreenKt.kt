package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbenix.multiplayer.ui.components.AnnouncementTicker
import com.belbenix.multiplayer.ui.components.AppLogo
import kotlinx.serialization.json.JsonObject

/**
 * focusedAction and onAction are passed through unchanged to whichever HomeQuickActions placement
 * is active.
 */
@Composable
fun BobPlayerHeaderBar(
    username: String,
    expiry: String,
    logo: String?,
    ticker: JsonObject?,
    focusedAction: Int,
    onAction: (Int) -> Unit
) {
    // 3-column layout: [info + ticker] [logo centered] [actions]
    val outerPadH = if (LocalConfiguration.current.screenHeightDp < 500) 12.dp else 28.dp
    // BoxWithConstraints is needed so maxWidth reflects the width left after the outer padding,
    // not the full screen width.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xE6000000),
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                        Color(0xE6000000)
                    )
                )
            )
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.28f))
            .padding(horizontal = outerPadH, vertical = 6.dp)
    ) {
        // Layout compacto em telas baixas ou com menos de 640dp de largura.
        val isWideLayout = LocalConfiguration.current.screenHeightDp >= 500 && maxWidth >= 640.dp
        // Compact mode follows when either the screen height is under 500dp or this bar's own
        // width is under 640dp; the logo, user column and font sizes all shrink together from this
        // one flag.
        val compact = !isWideLayout
        // Wrapping depends only on the bar's measured width, not on screen height, so a wide but
        // short screen stays compact with actions kept inline.
        val wrapActions = maxWidth < 520.dp

        // On narrow widths the actions move to their own line below the main row.
        // ── Main row: [info/ticker] [logo] [actions] ─────────
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // O ticker ocupa apenas o espaço que sobra ao lado das
                // informações do usuário.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The user column has a fixed width so a long username cannot squeeze the
                    // ticker; the ticker takes whatever the weighted row has left.
                    Column(modifier = Modifier.width(if (compact) 104.dp else 128.dp)) {
                        Text(
                            "USUÁRIO",
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                            fontWeight = FontWeight.Bold,
                            fontSize = 10.sp,
                            letterSpacing = 3.sp
                        )
                        HomeAccessInfo(username = username, expiry = expiry)
                    }
                    // With no ticker the user column sits alone and the weighted row's remaining
                    // space stays empty; the layout does not collapse.
                    if (ticker != null) {
                        AnnouncementTicker(
                            data = ticker,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            compact = true,
                            fontSize = if (compact) 11.sp else 13.sp
                        )
                    }
                }

                // The logo slot has a fixed width so the two weighted sides split the remaining
                // space equally, keeping the logo centered even when one side is empty.
                Box(
                    modifier = Modifier.width(if (compact) 96.dp else 156.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A null logo becomes an empty url here.
                    AppLogo(
                        url = logo.orEmpty(),
                        modifier = Modifier
                            .height(if (compact) 44.dp else 82.dp)
                            .widthIn(max = if (compact) 96.dp else 156.dp)
                    )
                }

                // Inline actions and the wrapped row below are mutually exclusive on wrapAction,
                // so HomeQuickActions is composed exactly once; both branches must read the same
                // flag.
                if (!wrapActions) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        HomeQuickActions(
                            focusedAction = focusedAction,
                            onAction = onAction,
                            compact = compact
                        )
                    }
                }
            }

            // Wrapped actions are always forced compact and pinned to the end edge of the column,
            // regardless of the height check.
            if (wrapActions) {
                HomeQuickActions(
                    focusedAction = focusedAction,
                    onAction = onAction,
                    compact = true,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(top = 6.dp)
                )
            }
        }
    }
}
