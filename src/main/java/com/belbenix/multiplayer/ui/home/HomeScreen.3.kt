package com.belbenix.multiplayer.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbenix.multiplayer.core.util.UiState
import com.belbenix.multiplayer.domain.model.FootballMatch
import com.belbenix.multiplayer.domain.model.MatchPlayStatus
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.theme.BrandWhite

// Featured match strip: both team logos, the match title and its status/competition.
@Composable
private fun BobPlayerGameStrip(
    match: FootballMatch?,
    state: UiState<List<FootballMatch>>,
    isFocused: Boolean,
    onClick: () -> Unit
) {
    // Short or narrow screens get the compact sizes
    val minimal = LocalConfiguration.current.screenHeightDp < 500 ||
        LocalConfiguration.current.screenWidthDp < 600
    // Branch order matters: the two null checks come first, so the later playStatus checks only
    // run with a non-null match. A null match while loading shows the loading text, and a null
    // match in any other state shows the no-games text. Any play status other than LIVE or
    // FINISHED falls through to the next-game label.
    val status = when {
        match == null && state is UiState.Loading -> "CARREGANDO JOGOS..."
        match == null -> "NENHUM JOGO DISPONÍVEL"
        match.playStatus == MatchPlayStatus.LIVE -> "AO VIVO"
        match.playStatus == MatchPlayStatus.FINISHED -> "ENCERRADO"
        else -> "PRÓXIMO JOGO"
    }
    // Focus is shown only by doubling the tint alpha from 0.12 to 0.24. Scale, border and corner
    // rounding are all turned off, so the strip stays flush with the screen edges.
    FocusableSurface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        isFocused = isFocused,
        scaleOnFocus = false,
        shape = RoundedCornerShape(0.dp),
        borderWidth = 0.dp,
        color = MaterialTheme.colorScheme.primary.copy(alpha = if (isFocused) 0.24f else 0.12f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (minimal) 12.dp else 28.dp, vertical = if (minimal) 6.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weights 1.4 and 0.8 give the logos-and-title block about 64% of the row width
            // and the status column about 36%.
            Row(
                modifier = Modifier.weight(1.4f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When match is null, a null URL is passed, so both logos still take their slots.
                TeamLogo(match?.team1LogoUrl)
                // The weight lets the text column take whatever width the two logos leave. Long
                // names are ellipsized there, so the second logo is never pushed off.
                Column(modifier = Modifier.weight(1f).padding(horizontal = if (minimal) 6.dp else 14.dp)) {
                    Text(
                        text = "JOGO EM DESTAQUE",
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                        fontSize = if (minimal) 9.sp else 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // With no match, the title line shows the status text, so the same status also
                    // appears in the right-hand column.
                    Text(
                        text = match?.let { "${it.team1}  ×  ${it.team2}" } ?: status,
                        color = BrandWhite,
                        fontSize = if (minimal) 12.sp else 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = match?.let { "${it.dateLabel} · ${it.time}" } ?: "Agenda de jogos",
                        color = Color(0x99FFFFFF),
                        fontSize = if (minimal) 9.sp else 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                TeamLogo(match?.team2LogoUrl)
            }
            Column(
                modifier = Modifier.weight(0.8f),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    status,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                    fontSize = if (minimal) 9.sp else 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank competition falls back to "FUTEBOL", and so does a null match or a null
                // competition.
                Text(
                    match?.competition?.ifBlank { "FUTEBOL" } ?: "FUTEBOL",
                    color = BrandWhite,
                    fontSize = if (minimal) 12.sp else 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
