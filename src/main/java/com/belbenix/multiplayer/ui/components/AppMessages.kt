/*
 * Renders customer messages held as JsonObject fields, read through text(...), as a scrolling
 * announcement ticker and an inbox card. The ticker measures its clip box and its text with
 * onSizeChanged, and a LaunchedEffect keyed on those widths drives an Animatable horizontal offset
 * in a loop. The inbox card shows the body through customerMessageText for *bold* and `monospace`
 * markup. MessageLinks turns each URL in the body into a button that fires a view intent, and a
 * toast replaces it when no app can open the link.
 */
package com.belbenix.multiplayer.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun AnnouncementTicker(
    message: JsonObject,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    fontSize: TextUnit = 14.sp,
) {
    val id = message.text("id")
    // Keyed on id, so a different message starts again from offset 0, while other changes only
    // restart the effect below.
    val offset = remember(id) { Animatable(0f) }
    // Both widths start at 0 and are filled in by onSizeChanged after layout, and the animation
    // waits for both of them.
    var containerWidth by remember { mutableIntStateOf(0) }
    var textWidth by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Speed is in pixels per second, and any missing or unknown value falls back to 48dp.
    val speed = with(density) { when (message.text("scroll_speed")) {
        "slow" -> 28.dp.toPx()
        "fast" -> 80.dp.toPx()
        else -> 48.dp.toPx()
    } }
    // Every run of whitespace, newlines included, becomes one space, so the single-line Text holds
    // the whole body.
    val body = message.text("body").replace(Regex("\\s+"), " ")
    LaunchedEffect(id, body, containerWidth, textWidth, speed) {
        // Before the first measurement the effect exits, and it runs again when the updated widths
        // change its keys.
        if (containerWidth <= 0 || textWidth <= 0) return@LaunchedEffect
        // First pass scrolls out from the left edge, then the text keeps entering from the right.
        offset.snapTo(0f)
        offset.animateTo(
            -textWidth.toFloat(),
            tween(max(((textWidth / speed) * 1000).roundToInt(), 1000), easing = LinearEasing),
        )
        // The text wraps around to just beyond the right edge for each later pass.
        offset.snapTo(containerWidth.toFloat())
        // The loop only ends when a key change or leaving composition cancels the effect.
        while (true) {
            offset.animateTo(
                -textWidth.toFloat(),
                tween(max((((containerWidth + textWidth) / speed) * 1000).roundToInt(), 1000), easing = LinearEasing),
            )
            offset.snapTo(containerWidth.toFloat())
        }
    }
    Row(
        modifier
            .fillMaxWidth()
            .background(if (compact) Color.Transparent else Color(0x55122A40))
            .padding(horizontal = if (compact) 0.dp else 12.dp, vertical = if (compact) 0.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Compact mode drops the icon, the tinted background and the padding.
        if (!compact) Icon(
            Icons.Default.Notifications,
            contentDescription = "Aviso rolante",
            tint = Color(0xFFFFD276),
            modifier = Modifier.size(20.dp),
        )
        // The box takes the row width left after the icon, and clipToBounds hides the text while
        // it is outside.
        Box(
            Modifier
                .weight(1f)
                .clipToBounds()
                .onSizeChanged { containerWidth = it.width },
        ) {
            Text(
                body,
                modifier = Modifier
                    .offset { IntOffset(offset.value.roundToInt(), 0) }
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .onSizeChanged { textWidth = it.width },
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun InboxMessage(message: JsonObject, busy: Boolean, onRead: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF20364E),
        contentColor = Color.White,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(Icons.Default.Notifications, contentDescription = null, tint = Color(0xFFFFD276))
                Text(
                    if (message.text("status") == "read") "Mensagem lida" else "Nova mensagem",
                    fontWeight = FontWeight.Bold,
                )
            }
            // The formatted body comes first, and its links are repeated below it as buttons.
            Text(customerMessageText(message.text("body")), style = MaterialTheme.typography.bodyLarge)
            MessageLinks(message.text("body"))
            // The button appears only while status isn't "read" and is disabled while busy.
            if (message.text("status") != "read") {
                Button(
                    onClick = onRead,
                    enabled = !busy,
                    modifier = Modifier.align(Alignment.End).appFocusTarget(!busy),
                ) { Text("Marcar como lida") }
            }
        }
    }
}

@Composable
fun MessageLinks(body: String) {
    val context = LocalContext.current
    val links = remember(body) {
        Regex("https?://[^\\s<>]+", RegexOption.IGNORE_CASE)
            .findAll(body)
            .map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '*', '`', '"') }
            .distinct()
            .toList()
    }
    links.forEach { url ->
        OutlinedButton(
            onClick = { openLink(context, url) },
            modifier = Modifier.fillMaxWidth().appFocusTarget(true),
        ) {
            // Shows the host, or the whole URL when parsing yields no host.
            Text("Abrir link · ${Uri.parse(url).host ?: url}", maxLines = 2)
        }
    }
}

/**
 * Only ActivityNotFoundException is caught here.
 */
private fun openLink(context: Context, url: String) = try {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
} catch (e: ActivityNotFoundException) {
    Toast.makeText(context, "Nenhum navegador disponível neste aparelho.", Toast.LENGTH_LONG).show()
}

// Renders *bold* and `monospace` markup from customer messages.
fun customerMessageText(value: String): AnnotatedString = buildAnnotatedString {
    // index marks the end of the text already consumed.
    var index = 0
    // Group 1 is *bold* and group 2 is `monospace`, each non-empty and on one line, so an unpaired
    // marker such as "*a" stays as literal text.
    Regex("\\*([^*\\n]+)\\*|`([^`\\n]+)`").findAll(value).forEach { match ->
        append(value.substring(index, match.range.first))
        // Group 1 is empty whenever the backtick branch matched, because the star branch needs at
        // least one character.
        val bold = match.groupValues[1].isNotEmpty()
        val style = if (bold) SpanStyle(fontWeight = FontWeight.Bold) else SpanStyle(fontFamily = FontFamily.Monospace)
        pushStyle(style)
        // The markers are dropped, so "a *b* c" yields "a ", then a bold "b", then " c".
        append(match.groupValues[1].ifEmpty { match.groupValues[2] })
        pop()
        // range.last is inclusive, hence the +1.
        index = match.range.last + 1
    }
    // Appends whatever follows the last match, or the whole string when nothing matched.
    append(value.substring(index))
}
