/*
 * Draws one live-channel row from left to right: a cropped logo, the channel name with an optional
 * playing line, and a star button that toggles the favorite. Sizes and text styles shrink on
 * screens shorter than 500 dp. The row holds no state of its own: playing and channel.isFavorite
 * come from the caller, and a star tap only reports the channel through onToggleFavorite.
 */
package com.belbenix.multiplayer.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.domain.model.LiveChannel
import com.belbenix.multiplayer.ui.components.appFocusTarget
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.CardDark

/**
 * Row for a single channel; playing only adds the status line and never changes the logo or star.
 */
@Composable
internal fun ChannelItem(
    channel: LiveChannel,
    onToggleFavorite: (LiveChannel) -> Unit,
    playing: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The logo is 34 dp on screens under 500 dp tall and 52 dp otherwise, so a 480 dp screen
        // gets 34 dp and a 720 dp screen gets 52 dp. Crop fills the rounded square, and the
        // CardDark background shows while the image loads or if it is missing.
        AsyncImage(
            model = channel.logoUrl,
            contentDescription = channel.name,
            modifier = Modifier
                .size(if (LocalConfiguration.current.screenHeightDp < 500) 34.dp else 52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(CardDark),
            contentScale = ContentScale.Crop
        )
        // weight(1f) gives the text column all the width the logo and star leave over, so a long
        // name is cut off instead of pushing the star out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Uses the same 500 dp height test as the logo to choose bodySmall or bodyLarge, and
            // keeps the name to a single line ending in an ellipsis.
            Text(
                text = channel.name,
                color = BrandWhite,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = if (LocalConfiguration.current.screenHeightDp < 500) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyLarge
            )
            if (playing) {
                // The status text is drawn in the theme's primary color, the same color the star
                // uses for favorites.
                Text(
                    text = "● Reproduzindo",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // remember keeps one click lambda across recompositions and builds a new one only when
        // onToggleFavorite or channel changes.
        IconButton(
            onClick = remember<() -> Unit>(onToggleFavorite, channel) { { onToggleFavorite(channel) } },
            modifier = Modifier.appFocusTarget(true)
        ) {
            // Shows a filled primary-tinted star for favorites and an outlined white star
            // otherwise; the null contentDescription gives the icon no spoken label.
            Icon(
                imageVector = if (channel.isFavorite) Icons.Default.Star else Icons.Outlined.OutlinedStar,
                contentDescription = null,
                tint = if (channel.isFavorite) MaterialTheme.colorScheme.primary else BrandWhite
            )
        }
    }
}
