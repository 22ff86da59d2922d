/*
 * Draws the app's settings screen from the view model's `uiState` and sends every tap back out,
 * either to the view model or to the shared panel actions. Toggle and value rows show fields of
 * `uiState.settings` and call view-model methods; the screen changes only once a new state is
 * emitted. Action rows either open a named panel through `LocalPanelActions`, open a content
 * report, or call a view-model clear method. One-shot `uiState.message` values are shown in a
 * snackbar and then consumed. Every row type draws through `SettingsRowSurface`, and both the
 * screen and the surface switch to a compact layout below 500dp of screen height.
 */
package com.belbenix.multiplayer.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.ui.components.AppBackButton
import com.belbenix.multiplayer.ui.components.AppScreenBackground
import com.belbenix.multiplayer.ui.components.ContentReportContext
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.LocalPanelState
import com.belbenix.multiplayer.ui.theme.BrandWhite
import com.belbenix.multiplayer.ui.theme.TextSecondary

/**
 * Stateless about settings: each value comes from collecting `viewModel.uiState`, and each change
 * goes through a view-model call, so the row reflects the new value only after the flow emits it.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val settings = uiState.settings
    // Checks screen height rather than width. For example, a 480dp-tall screen gets 4dp header
    // padding and titleMedium, while a 720dp-tall screen gets 10dp and titleLarge.
    val compactLayout = LocalConfiguration.current.screenHeightDp < 500
    val panel = LocalPanelActions.current

    // Routes system back presses to the same `onBack` as the header button, so both exits behave
    // alike.
    BackHandler(onBack = onBack)

    // The effect is keyed on the message, so it restarts whenever the message changes. Consuming
    // afterwards resets the value to null, so a later message with the same text still changes the
    // key and is shown again.
    LaunchedEffect(uiState.message) {
        // A null message is also the state right after `consumeMessage`, so that relaunch ends
        // here without showing anything.
        val message = uiState.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.consumeMessage()
    }

    AppScreenBackground {
        // Lays a translucent dark tint over the screen background and anchors content to the top
        // centre, which also places the snackbar host drawn later in this Box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xBB070509)),
            contentAlignment = Alignment.TopCenter
        ) {
        // Caps the content at 1040dp on wide screens; `fillMaxSize` still lets it span narrower
        // ones.
        Column(modifier = Modifier
            .widthIn(max = 1040.dp)
            .fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x99000000), RoundedCornerShape(0.dp))
                    .padding(horizontal = 12.dp, vertical = if (compactLayout) 4.dp else 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppBackButton(onClick = onBack)
                Text(
                    text = "Configurações do Bob Player",
                    color = BrandWhite,
                    fontWeight = FontWeight.Bold,
                    style = if (compactLayout) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge
                )
            }
            // `weight(1f)` gives the scrolling list only the height left below the header, so the
            // header stays fixed. Scroll comes before padding, so the padding scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (compactLayout) 12.dp else 24.dp, vertical = if (compactLayout) 2.dp else 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SectionTitle("Sua conta")
                // The string given to `panel.open` is the key sent to the panel actions and is
                // separate from the row title, so renaming a title does not change which panel
                // opens.
                SettingsActionRow(
                    title = "Perfil e conta",
                    subtitle = "Dados do aparelho e servidores vinculados",
                    onClick = { panel.open("Aparelho") }
                )
                SettingsActionRow(
                    title = "Testes e troca de servidor",
                    subtitle = "Escolha um acesso sem fechar o aplicativo",
                    onClick = { panel.open("Teste gratuito") }
                )
                SettingsActionRow(
                    title = "Gravações",
                    subtitle = "Gravar agora, agendar e assistir",
                    onClick = { panel.open("Gravações") }
                )
                SettingsActionRow(
                    title = "Controle parental",
                    subtitle = "Proteção por PIN e bloqueio de conteúdo adulto",
                    onClick = { panel.open("Controle parental") }
                )

                SectionTitle("Reprodução")
                // `enabled` only draws the switch; tapping calls the view model, and the switch
                // flips once the new settings arrive.
                SettingsToggleRow(
                    title = "Retomar de onde parou",
                    subtitle = "Ativado: continua direto. Desativado: pergunta antes de retomar",
                    enabled = settings.autoResume,
                    onClick = viewModel::toggleAutoResume
                )
                SettingsToggleRow(
                    title = "Próximo episódio automático",
                    subtitle = "Avisa no último minuto, com 15 segundos para continuar ou cancelar",
                    enabled = settings.autoplayNextEpisode,
                    onClick = viewModel::toggleAutoplayNext
                )
                // Value rows have no picker: each tap calls a cycle method, and the label shows
                // the current choice.
                SettingsValueRow(
                    title = "Proporção padrão",
                    value = settings.defaultAspect.label,
                    onClick = viewModel::cycleAspectMode
                )
                SettingsToggleRow(
                    title = "Aceleração de hardware",
                    subtitle = "Melhora o desempenho em TV Box; desative se houver tela preta",
                    enabled = settings.hardwareAcceleration,
                    onClick = viewModel::toggleHardwareAcceleration
                )

                SectionTitle("Interface")
                SettingsToggleRow(
                    title = "Marcar conteúdos assistidos",
                    subtitle = "Mostra selo e barra de progresso em filmes e séries",
                    enabled = settings.showWatchedMarkers,
                    onClick = viewModel::toggleWatchedMarkers
                )
                // Shows the stored number of seconds with an "s" suffix; for example, 10 is shown
                // as "10s".
                SettingsValueRow(
                    title = "Tempo da barra do player",
                    value = "${settings.controlsTimeoutSec}s",
                    onClick = viewModel::cycleControlsTimeout
                )
                SectionTitle("Suporte")
                // Opens the report flow with only the content type set to "live", so no specific
                // channel is preselected.
                SettingsActionRow(
                    title = "Relatar problema em canal",
                    subtitle = "Informe o canal e o que aconteceu",
                    onClick = { panel.report(ContentReportContext(type = "live")) }
                )

                SectionTitle("Dados")
                // Calls the view-model method directly on tap, with no extra step on this screen.
                SettingsActionRow(
                    title = "Limpar histórico de reprodução",
                    subtitle = "Remove continuar assistindo e marcações de visto",
                    onClick = viewModel::clearWatchHistory
                )
                SettingsActionRow(
                    title = "Limpar cache do catálogo",
                    subtitle = "Força nova busca de canais, filmes e séries",
                    onClick = viewModel::clearCatalogCache
                )

                SectionTitle("Sobre")
                val panelState = LocalPanelState.current
                // Falls back to "Bob Player" when there is no panel state, no branding object, no
                // app_name, or a blank name.
                val appName = panelState?.obj("branding")?.text("app_name")?.takeIf { it.isNotBlank() } ?: "Bob Player"
                Text(
                    "$appName  ·  versão 1.72",
                    modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Drawn after the content column, so snackbars appear above the settings list.
        SnackbarHost(snackbarHostState)
    }
}
}

/**
 * Shows section headers in upper case whatever case the caller passes.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title.uppercase(),
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Gives every row the same full-width click target, with an 8dp rounded shape, a primary-coloured
 * border and a focus look. `clip = false` lets the resting shadow spread outside the shape, and
 * the focus shadow shrinks from 14dp to 10dp on short screens.
 */
@Composable
private fun SettingsRowSurface(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(8.dp)
    val compactLayout = LocalConfiguration.current.screenHeightDp < 500
    FocusableSurface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, shape, clip = false)
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f), shape),
        shape = shape,
        focusShadow = if (compactLayout) 10.dp else 14.dp,
        focusColor = Color(0xF0181B23),
        content = content
    )
}

/**
 * The whole row is the click target. Passing `onCheckedChange = null` makes the Switch
 * display-only, so one tap anywhere calls `onClick` once and the Switch never toggles itself out
 * of step with the settings.
 */
@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    SettingsRowSurface(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted text column takes the remaining width and wraps long subtitles, while
            // the switch keeps its natural size at the end of the row.
            Column(modifier = Modifier
                .weight(1f)
                .padding(end = 16.dp)) {
                Text(title, color = BrandWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Switch(checked = enabled, onCheckedChange = null)
        }
    }
}

/**
 * Title on the left and current value on the right, pushed apart by SpaceBetween; no subtitle
 * line.
 */
@Composable
private fun SettingsValueRow(title: String, value: String, onClick: () -> Unit) {
    SettingsRowSurface(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(title, color = BrandWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(value, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun SettingsActionRow(title: String, subtitle: String, onClick: () -> Unit) {
    SettingsRowSurface(onClick = onClick) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Picks the icon from the title's first word. "Perfil e conta" gets Person, "Testes…"
            // gets SwapHoriz and "Controle parental" gets Lock. Every other title, including
            // Gravações, the report row and both Limpar rows, falls back to VideoLibrary, so
            // changing a title's opening word can change its icon.
            val icon = when {
                title.startsWith("Perfil") -> Icons.Default.Person
                title.startsWith("Testes") -> Icons.Default.SwapHoriz
                title.startsWith("Controle") -> Icons.Default.Lock
                else -> Icons.Default.VideoLibrary
            }
            Box(
                modifier = Modifier
                    .padding(end = 14.dp)
                    .size(44.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Marked decorative with a null description because the title text next to it
                // carries the meaning.
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
            Column(modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp)) {
                Text(title, color = BrandWhite, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // The auto-mirrored arrow flips in right-to-left layouts, so it still points toward
            // the content end.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}
