package com.belbenix.multiplayer.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.belbenix.multiplayer.core.util.accessExpiryLabel
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.localPanelState
import com.belbenix.multiplayer.ui.theme.BrandWhite
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

@Composable
fun HomeAccessInfo(
    username: String,
    expiry: String?,
    modifier: Modifier = Modifier
) {
    // Atualiza o horario atual a cada 30 segundos.
    var nowSeconds by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowSeconds = System.currentTimeMillis() / 1000
        }
    }
    val panel = localPanelState.current
    val context = LocalContext.current
    val activeDns = context
        .getSharedPreferences("panel_runtime", Context.MODE_PRIVATE)
        .getString("active_dns", "")
        .orEmpty()
        .trimEnd(*charArrayOf())
    // O perfil do painel com o mesmo usuario (de preferencia o do DNS ativo)
    // tem prioridade sobre a validade recebida por parametro.
    val resolvedProfile = panel?.items("profiles")
        ?.filter { it.text("username") == username }
        ?.let { matches -> matches.firstOrNull { it.text("dns")?.trimEnd(*charArrayOf()) == activeDns } ?: matches.singleOrNull() }
    val resolvedExpiry = resolvedProfile?.text("expires_at")?.toLongOrNull()
    val accessExpiryAt = resolvedExpiry ?: expiry?.toLongOrNull()
    val compactLandscape = LocalConfiguration.current.screenHeightDp < 500
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        Text(
            text = username.ifBlank { "Minha conta" },
            color = BrandWhite,
            fontSize = if (compactLandscape) 13.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = if (compactLandscape) 16.sp else 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        val resolvedServer = resolvedProfile?.text("server_name").orEmpty()
        if (resolvedServer.isNotBlank()) {
            Text(
                text = resolvedServer,
                color = Color(0xFFD2DFEE),
                fontSize = if (compactLandscape) 11.sp else 12.sp,
                lineHeight = if (compactLandscape) 12.sp else 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Text(
            text = accessExpiryLabel(accessExpiryAt, nowSeconds),
            color = Color(0xFF7FE1BC),
            fontSize = if (compactLandscape) 10.sp else 11.sp,
            lineHeight = if (compactLandscape) 12.sp else 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
