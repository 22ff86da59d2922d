/*
 * Draws app branding from values cached in the "panel_runtime" shared preferences: a darkened
 * wallpaper, a logo and the app name, which the launch splash stacks over a spinner.
 * AppLaunchSplash reads the "wallpaper", "logo" and "app_name" keys and hands them to AppWallpaper
 * and AppLogo. Remote images load through Coil's AsyncImage, and a black backdrop and a bundled
 * logo drawable stand in when there is nothing to load.
 */
package com.belbenix.multiplayer.ui.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belbenix.multiplayer.R

@Composable
fun AppLaunchSplash(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // With alpha 0.1 the dimming layer works out to 1 - 0.9 * 0.9 = 0.19 opacity, so the
        // splash wallpaper stays mostly visible.
        AppWallpaper(
            remoteUrl = prefs.getString("wallpaper", "").orEmpty(),
            modifier = Modifier,
            alpha = 0.1f
        )
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            AppLogo(
                remoteUrl = prefs.getString("logo", "").orEmpty(),
                modifier = Modifier
                    .width(220.dp)
                    .height(88.dp)
            )
            // A stored "app_name" wins over the string resource, which is used only when the key
            // is absent.
            Text(
                text = prefs.getString("app_name", context.getString(R.string.app_name)).orEmpty(),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )
            CircularProgressIndicator(color = Color.White)
        }
    }
}

@Composable
fun AppWallpaper(remoteUrl: String, modifier: Modifier = Modifier, alpha: Float = 0.25f) {
    val context = LocalContext.current
    // A blank argument falls back to the stored wallpaper, so callers passing "" still get the
    // cached image.
    val effectiveUrl = remoteUrl.ifBlank {
        context.getSharedPreferences("panel_runtime", Context.MODE_PRIVATE).getString("wallpaper", "").orEmpty()
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black))
        // The stock default background is not loaded; the black backdrop is shown instead.
        if (effectiveUrl.isNotBlank() && !effectiveUrl.substringBefore('?').endsWith("/assets/defaults/background.jpg")) {
            // The query string is cut off before the suffix check, so a URL like
            // ".../background.jpg?v=2" is still skipped.
            AsyncImage(
                model = effectiveUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Opacity is 1 - (1 - alpha) * 0.9, for example 0.25 gives 0.325. Zero or negative alpha
        // skips the layer entirely, even though the formula would give 0.1.
        if (alpha > 0f) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = (1f - ((1f - alpha) * 0.9f)).coerceIn(0f, 1f))))
        }
    }
}

@Composable
fun AppLogo(remoteUrl: String, modifier: Modifier = Modifier) {
    // The bundled logo shows while the remote image loads, if it fails, and if the model is null.
    val fallback = painterResource(id = R.drawable.logo)
    if (remoteUrl.isNotBlank()) {
        AsyncImage(
            model = remoteUrl,
            contentDescription = "Logo",
            modifier = modifier,
            placeholder = fallback,
            error = fallback,
            fallback = fallback,
            contentScale = ContentScale.Fit
        )
    } else {
        // A blank URL starts no network request and draws the bundled logo directly.
        Image(
            painter = fallback,
            contentDescription = "Logo",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    }
}
