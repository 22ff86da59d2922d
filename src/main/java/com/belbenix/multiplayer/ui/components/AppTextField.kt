/*
 * Two screen building blocks: a search field and a full-screen backdrop. The search field keeps no
 * text of its own: the caller holds the query and gets each edit through onQueryChange. In compact
 * mode it draws a custom 40dp BasicTextField; otherwise it uses a Material OutlinedTextField. Both
 * versions share one interaction source and take their read-only flag from rememberExplicitInput.
 * The backdrop paints a dark vertical gradient, draws a chosen wallpaper over it, and then draws
 * the caller's content on top.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbenix.multiplayer.ui.theme.BackgroundGraphite
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun AppSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    compact: Boolean = false
) {
    // This interaction source survives recomposition and goes both to rememberExplicitInput and to
    // the text field, so both see the same focus and press events.
    val interaction = remember { MutableInteractionSource() }
    val input = rememberExplicitInput(
        modifier = modifier.fillMaxWidth(),
        interactions = interaction
    )
    // input.modifier already carries the caller's modifier with fillMaxWidth, and each branch
    // below builds on this chain.
    val focusable = input.modifier.appFocusTarget(enabled = true)

    // compact selects a fixed 40dp field with 6dp corners and 11–12sp text; otherwise the Material
    // field uses 12dp corners and its default sizing.
    if (compact) {
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = focusable.height(40.dp),
            readOnly = input.readOnly,
            textStyle = MaterialTheme.typography.bodySmall.copy(color = BrandWhite, fontSize = 12.sp),
            keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
            singleLine = true,
            interactionSource = interaction,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(BackgroundGraphite.copy(alpha = 0.72f), RoundedCornerShape(6.dp))
                        .border(1.dp, TextSecondary.copy(alpha = 0.32f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // When there is no icon, the text box starts right at the 8dp padding, because
                    // spacedBy only adds 6dp gaps between children that are present.
                    if (leadingIcon != null) {
                        Box(modifier = Modifier.size(18.dp), contentAlignment = Alignment.Center) { leadingIcon() }
                    }
                    // weight(1f) gives this box the row width left after the 18dp icon and the 6dp
                    // gap, and the placeholder and the editor are stacked in it.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The placeholder sits under the editor and shows only while query is
                        // empty, so typing one character hides it.
                        if (query.isEmpty()) {
                            Text(text = placeholder, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
                        }
                        inner()
                    }
                }
            }
        )
    } else {
        // This field uses its own placeholder and leading-icon slots instead of a custom
        // decoration box.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = focusable,
            readOnly = input.readOnly,
            placeholder = { Text(text = placeholder, color = TextSecondary) },
            leadingIcon = leadingIcon,
            keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
            singleLine = true,
            interactionSource = interaction,
            colors = AppFieldDefaults.colors,
            shape = RoundedCornerShape(12.dp)
        )
    }
}

@Composable
fun AppScreenBackground(
    modifier: Modifier = Modifier,
    wallpaperUrl: String? = null,
    content: @Composable () -> Unit
) {
    // The gradient is the base layer, so it stays visible wherever the wallpaper is missing or, at
    // alpha 0.46, shows through.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF161616), Color(0xFF080808), Color(0xFF0D0D0D))
                )
            )
    ) {
        // panelState may be null, and the safe-call chain below then falls through to the cached
        // value.
        val panelState = LocalPanelState.current
        val ctx = LocalContext.current
        // This preferences file is read again on every recomposition, not remembered.
        val prefs = ctx.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
        val cachedBg = prefs.getString("wallpaper", "") ?: ""
        // An explicit wallpaper wins, then the panel branding, then the cached value.
        val effectiveBg = wallpaperUrl
            ?: (panelState?.get("branding") as? JsonObject)
                ?.get("wallpaper_url")?.let { (it as? JsonPrimitive)?.content }
            ?: cachedBg

        // The wallpaper is drawn before content, so the content appears above it.
        AppWallpaper(remoteUrl = effectiveBg, alpha = 0.46f)
        content()
    }
}
