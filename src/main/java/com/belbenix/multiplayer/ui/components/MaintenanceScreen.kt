/*
 * Shows a full-screen maintenance notice built from a JSON object: an optional image, title,
 * message and ETA, then the user name and device code, and buttons to retry or leave. The caller
 * owns all state. `busy` turns the retry button off, `status` appears as text at the bottom, and
 * the three callbacks pass taps back out. On first composition, focus is requested through a
 * `FocusRequester` that is handed to the retry button's focus modifier.
 */
package com.belbenix.multiplayer.ui.components

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.belbenix.multiplayer.data.repository.text
import kotlinx.serialization.json.JsonObject

@Composable
fun MaintenanceScreen(data: JsonObject, brand: String, username: String, deviceId: String, busy: Boolean, status: String, onRefresh: () -> Unit, onCopy: () -> Unit, onExit: () -> Unit) {
    val context = LocalContext.current
    // Screens shorter than 500 dp get smaller padding, spacing, image height and title style. For
    // example, a 480 dp tall screen gets 12 dp outer padding instead of 24 dp.
    val compact = LocalConfiguration.current.screenHeightDp < 500
    // Kept with remember so the `LaunchedEffect` below and the retry button share the same
    // requester across recompositions.
    val primary = remember { FocusRequester() }

    // Animated images need ImageDecoder on API 28+, the GIF decoder below that
    val imageLoader = remember(context) { ImageLoader.Builder(context).components { add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ImageDecoderDecoder.Factory() else GifDecoder.Factory()) }.build() }
    // Keyed on Unit, so it runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { primary.requestFocus() }

    Surface(Modifier.fillMaxSize(), color = Color(0xFF080D17), contentColor = Color.White) {
        Box(Modifier.fillMaxSize().padding(if (compact) 12.dp else 24.dp), contentAlignment = Alignment.Center) {
            // Width is capped at 780 dp. Vertical scrolling keeps every item reachable when the
            // content is taller than a compact screen.
            Surface(Modifier.widthIn(max = 780.dp).fillMaxWidth().verticalScroll(rememberScrollState()), shape = RoundedCornerShape(24.dp), color = Color(0xFF13242C), contentColor = Color.White) {
                Column(
                    Modifier.padding(if (compact) 16.dp else 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 14.dp),
                ) {
                    // The image is drawn only when `image_url` is not blank, so a missing URL
                    // leaves no empty slot. Its height is capped at 140 or 220 dp.
                    if (data.text("image_url").isNotBlank()) AsyncImage(
                        model = data.text("image_url"),
                        contentDescription = "Manutenção",
                        imageLoader = imageLoader,
                        modifier = Modifier.fillMaxWidth().heightIn(max = if (compact) 140.dp else 220.dp),
                    )
                    Text(brand, color = Color(0xFFB4C4D9), style = MaterialTheme.typography.labelLarge)
                    Text(data.text("title", "Sistema em manutenção"), style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium)
                    Text(customerMessageText(data.text("message")))
                    if (data.text("eta").isNotBlank()) Text("Previsão: ${data.text("eta")}")
                    // Tapping copies the data the support asks for.
                    TextButton(onClick = onCopy, modifier = Modifier.appFocusTarget(true)) {
                        // The device id is split into groups of four joined by spaces. For
                        // example, "ABCDEFGHIJ" becomes "ABCD EFGH IJ", with a shorter final
                        // group.
                        Text("Usuário: $username · Código do aparelho: ${deviceId.chunked(4).joinToString(" ")}")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // While `busy` is true, the button is disabled and `false` is passed to
                        // its focus modifier. The label content comes from
                        // `MaintenanceRetryLabel(busy)` and is invoked with this row scope.
                        Button(onClick = onRefresh, modifier = Modifier.appFocusTarget(!busy, primary), enabled = !busy, content = { MaintenanceRetryLabel(busy)(this) })
                        OutlinedButton(onClick = onExit, modifier = Modifier.appFocusTarget(true)) { Text("Sair") }
                    }
                    // Only a non-blank status adds a line, so an empty status adds no extra
                    // spacing.
                    if (status.isNotBlank()) Text(status)
                }
            }
        }
    }
}
