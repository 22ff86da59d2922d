package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbenix.multiplayer.ui.theme.BrandWhite

// Footer with the clock, the date and the version label; shows the command
// buttons while expanded.
@Composable
private fun HomeFooterBar(
    count: Int,
    connected: Boolean,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
    onThirdAction: () -> Unit,
    expanded: Boolean = true
) {
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    // Compact unless the screen is both wide (>= 600dp) and tall (>= 500dp).
    val wide = configuration.screenWidthDp >= 600 && configuration.screenHeightDp >= 500
    // A 700x400dp landscape phone is wide but not tall, so it stays compact.
    val compactMode = !wide
    // On a very narrow window (<520dp) the footer is taller and the buttons
    // sit at the top, above the clock.
    val narrowMode = configuration.screenWidthDp < 520

    // Counter used only as a remember key; each increment makes the time and date texts recompute.
    var minuteTick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once when the footer enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // Ticks every 30 s rather than 60 s, so the shown minute lags the real clock by at
            // most about 30 s whatever second the screen opened on.
            kotlinx.coroutines.delay(30_000)
            minuteTick += 1
        }
    }
    // Without the minuteTick key the text would be computed once and freeze at the first
    // composition's time.
    val timeText = remember(minuteTick) {
        java.text.SimpleDateFormat("HH:mm", java.util.Locale("pt", "BR")).format(java.util.Date())
    }
    // Uppercase date shown under the clock. Uses the same tick so it stays in
    // sync with the time.
    val dateText = remember(minuteTick) {
        // Formatted with the pt-BR locale, so day and month names are Portuguese and the uppercase
        // follows that locale's rules.
        java.text.SimpleDateFormat("EEE · d MMM", java.util.Locale("pt", "BR"))
            .format(java.util.Date())
            .uppercase(java.util.Locale("pt", "BR"))
    }

    // The commands are rendered centered between the clock (left) and the
    // version (right). Padding is tighter on compact to leave more room for
    // the buttons. A collapsed footer keeps a small fixed height.
    val footerModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = if (compactMode) 12.dp else 28.dp)
        .height(
            when {
                // Collapsed takes precedence over width: a narrow collapsed footer is 26dp, not
                // 86dp.
                !expanded -> 26.dp
                // 86dp holds the buttons at the top and the two-line clock at the bottom without
                // overlap.
                narrowMode -> 86.dp
                compactMode -> 44.dp
                else -> 58.dp
            }
        )
    // Children are drawn in order, so the clock and version label paint over the buttons where
    // they meet.
    Box(modifier = footerModifier, contentAlignment = Alignment.TopStart) {
        if (expanded) {
            // Buttons: top-centered when narrow, centered otherwise.
            Box(
                modifier = Modifier.align(if (narrowMode) Alignment.TopCenter else Alignment.Center)
            ) {
                HomeCommandButtons(
                    count = count,
                    connected = connected,
                    onFirstAction = onFirstAction,
                    onSecondAction = onSecondAction,
                    onThirdAction = onThirdAction
                )
            }
        }
        // Clock + UPPERCASE date, stacked. Bottom when narrow and expanded
        // (leaving the top free for the buttons); vertically centered otherwise.
        Column(
            modifier = Modifier.align(if (narrowMode && expanded) Alignment.BottomStart else Alignment.CenterStart),
            verticalArrangement = Arrangement.Top
,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = timeText,
                color = BrandWhite,
                fontSize = if (compactMode) 13.sp else 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = dateText,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                fontSize = if (compactMode) 9.sp else 11.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Text(
            text = "v1.72",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 2.dp),
            color = Color.White.copy(alpha = 0.72f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
