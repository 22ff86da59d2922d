package com.belbenix.multiplayer.ui.components

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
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
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import kotlinx.serialization.json.JsonObject

@Composable
fun MaintenanceScreen(data: JsonObject, brand: String, username: String, deviceId: String, busy: Boolean, status: String, onRefresh: () -> Unit, onCopy: () -> Unit, onExit: () -> Unit) {
    val context = LocalContext.current
    val compact = LocalConfiguration.current.screenHeightDp < 500
    val primary = remember { FocusRequester() }

    // Animated images need ImageDecoder on API 28+, the GIF decoder below that
    val imageLoader = remember(context) { ImageLoader.Builder(context).components { add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ImageDecoderDecoder.Factory() else GifDecoder.Factory()) }.build() }
    LaunchedEffect(Unit) { primary.requestFocus() }

    Surface(Modifier.fillMaxSize(), color = Color(0xFF080D17), contentColor = Color.White) {
        Box(Modifier.fillMaxSize().padding(if (compact) 12.dp else 24.dp), contentAlignment = Alignment.Center) {
            Surface(Modifier.widthIn(max = 780.dp).fillMaxWidth().verticalScroll(rememberScrollState()), shape = RoundedCornerShape(24.dp), color = Color(0xFF13242C), contentColor = Color.White) {
                MaintenanceScreenMaintenanceScreenClosure2x1x1(compact, deviceId, status, busy, primary, onRefresh, onExit, data, imageLoader, brand, username, onCopy)
            }
        }
    }
}
