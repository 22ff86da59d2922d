/*
 * Builds the home screen of the player: it reads layout and feature flags from the panel state,
 * filters highlight posters through the adult-content guard and a completeness check, and rotates
 * a selected index over them. That one index `heroIndex` drives several things at once: the hero panel,
 * its indicators, the optional side cover, and the backdrop URL reported through `onBackdrop`.
 * While the screen is resumed it polls the connection and ticks the view-model watchdog every
 * second. Below the header actions sit poster shelves, each drawn by `PosterShelf`, which filters
 * through `safeForHome` again. `HomeTopAction` draws the round header buttons, each with an
 * optional count badge.
 */
package com.belbenix.multiplayer.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import coil.compose.AsyncImage

import com.belbenix.multiplayer.core.security.AdultContentGuard
import com.belbenix.multiplayer.data.repository.flag
import com.belbenix.multiplayer.data.repository.items
import com.belbenix.multiplayer.data.repository.obj
import com.belbenix.multiplayer.data.repository.pendingInboxMessages
import com.belbenix.multiplayer.data.repository.text
import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import com.belbenix.multiplayer.ui.components.AnnouncementTicker
import com.belbenix.multiplayer.ui.components.AppFocusArea
import com.belbenix.multiplayer.ui.components.AppLogo
import com.belbenix.multiplayer.ui.components.FocusableSurface
import com.belbenix.multiplayer.ui.components.LocalAppFocusZones
import com.belbenix.multiplayer.ui.components.LocalPanelActions
import com.belbenix.multiplayer.ui.components.LocalPanelState
import com.belbenix.multiplayer.ui.components.StyledAppAlertDialog
import com.belbenix.multiplayer.ui.components.appFocusTarget

import kotlinx.coroutines.delay

/**
 * `onPlay` defaults to `onOpen`, so both behave the same unless the caller splits them.
 * `onBackdrop` receives an image URL, null when the layout turns backdrops off, and an empty
 * string when the screen leaves composition.
 */
@Composable fun CinemaHomeScreen(viewModel: HomeViewModel, onOpen:(HomePoster)->Unit, onExit:()->Unit, onPlay:(HomePoster)->Unit=onOpen, onBackdrop:(String?)->Unit={}, onSearch:()->Unit={}) {
    // `layout` and `features` are null whenever the panel state or its nested customization
    // objects are absent, and every later flag check then falls back to its default.
    val state by viewModel.uiState.collectAsState(); val root = LocalPanelState.current; val actions=LocalPanelActions.current; val layout = root?.obj("customization")?.obj("home_layout"); val features = root?.obj("customization")?.obj("features")
    // `moviesDisabled` and `seriesDisabled` are true only when a features object
    // exists and sets that flag to false. For example, features `{"movies": false}` gives
    // moviesDisabled=true and showMovies=false, which hides both the highlights and the movie shelf.
    val moviesDisabled=features?.let{ !it.flag("movies", true) } == true; val seriesDisabled=features?.let{ !it.flag("series", true) } == true; val showMovies=!moviesDisabled; val showSeries=!seriesDisabled
    // Highlights need the movie feature and must pass both filters, and at most 20 are kept.
    // `compact` switches to the small-height layout when the screen is under 500dp tall.
    val hero = if (moviesDisabled) emptyList() else state.highlights.filter(::safeForHome).filter(HomePoster::isCompleteHighlight).take(20); var heroIndex by remember{mutableIntStateOf(0)}; var askExit by remember{mutableStateOf(false)}; val compact = LocalConfiguration.current.screenHeightDp < 500
    val zones = LocalAppFocusZones.current
    // The modulo keeps `heroIndex` in range after the list shrinks: heroIndex=7 with five highlights selects index
    // 2. With no highlights the divisor becomes 1 and `getOrNull(0)` returns null.
    val selected = hero.getOrNull(heroIndex % hero.size.coerceAtLeast(1))
    // The effect reruns only when the shown art or the backdrop flag changes, and it prefers the
    // backdrop over the poster image. The dispose handler sends an empty string so the caller can
    // drop the backdrop after the screen leaves composition.
    LaunchedEffect(selected?.id, selected?.backdrop, selected?.image, layout?.flag("backdrop", true)) { onBackdrop(if (layout == null || layout.flag("backdrop", true)) selected?.backdrop ?: selected?.image else null) }; DisposableEffect(Unit) { onDispose { onBackdrop("") } }
    // Back never exits directly; it only opens the confirmation dialog.
    BackHandler { askExit=true }
    // Rotates the highlighted poster every 9 seconds while rotation is enabled and there is more than one
    val size=rememberUpdatedState(hero.size); LaunchedEffect(layout?.flag("rotate", true), hero.size > 1) { if (layout?.flag("rotate", true)!=false && hero.size>1) while(true){delay(9000); heroIndex=(heroIndex+1)%size.value.coerceAtLeast(1)} }
    // `repeatOnLifecycle` cancels this block when the screen drops below RESUMED and starts it
    // again on return, so the connection is polled once per resume and the watchdog ticks once a
    // second only while the screen is visible.
    val owner=LocalLifecycleOwner.current; LaunchedEffect(owner){ owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED){ viewModel.pollConnection(); while(true){viewModel.tickWatchdog(System.currentTimeMillis()); delay(1000)} } }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x11070B15),Color(0x33070B15),Color(0x66070B15)))))
    Column(Modifier.fillMaxSize()) {
        // The header is a fixed-height box, so the action row below can overlay the right end of
        // the account-and-logo row.
        Box(Modifier.fillMaxWidth().padding(horizontal=if(compact)12.dp else 28.dp, vertical=if(compact)2.dp else 8.dp).height(if(compact)40.dp else 48.dp)) {
            // Equal weights on the left row and the trailing spacer center the logo. The ticker
            // shows only the first message whose delivery type is "ticker".
            Row(Modifier.fillMaxSize(), verticalAlignment=Alignment.CenterVertically) { Row(Modifier.weight(1f).padding(end=8.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(10.dp)){ HomeAccessInfo(state.accountInfo?.username.orEmpty(), state.accountInfo?.expDate, Modifier.width(if(compact)104.dp else 128.dp)); root?.items("messages")?.firstOrNull{it.text("delivery_type")=="ticker"}?.let{AnnouncementTicker(it,Modifier.weight(1f))} }; AppLogo(root?.obj("branding")?.text("logo_url").orEmpty(),Modifier.height(if(compact)32.dp else 44.dp).width(if(compact)110.dp else 150.dp)); Spacer(Modifier.weight(1f))
            }
            // The actions are aligned to the box's end and drawn over the right part of the row
            // underneath.
            Row(Modifier.align(Alignment.CenterEnd), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(if(compact)10.dp else 14.dp)) {
                // The trials button needs a non-empty trials list, and a `trial_button` flag set
                // to false hides it even when trials exist.
                if (root?.items("trials")?.isNotEmpty()==true && features?.flag("trial_button", true) != false) HomeTopAction("Testes", Icons.Default.Science, Color(0xFF68DFB1)){actions.open("Teste gratuito")}
                // The badge count is the number of pending inbox messages, or 0 without panel
                // state.
                HomeTopAction("Avisos", Icons.Default.Notifications, Color(0xFFFFD276), root?.pendingInboxMessages()?.size ?: 0){actions.open("Mensagens")}
                // Refresh reloads both the panel data and the catalog.
                HomeTopAction("Perfil", Icons.Default.Person, Color(0xFF95BAFF)){actions.open("Aparelho")}; HomeTopAction("Atualizar", Icons.Default.Refresh, Color.White){actions.refresh();viewModel.refreshCatalog()}
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Presentation defaults to "panorama". Cover mode needs the hero enabled, a selected
            // highlight, and a cover_left or cover_right presentation.
            val presentation = layout?.text("presentation", "panorama").orEmpty(); val coverMode = layout?.flag("hero", true) != false && selected != null && presentation in listOf("cover_right", "cover_left"); val coverLeft = presentation == "cover_left"
            // The cover fills the height left after the dock and a 20dp gap, with a minimum of
            // 60dp. Its width is the smaller of 30% of the width and a 0.67 poster ratio. At 400dp
            // height and 1000dp width that gives min(300, 268) = 268dp, so `coverInset` is 296dp.
            val coverHeight = (maxHeight - cinemaDockHeight() - 20.dp).coerceAtLeast(60.dp); val coverWidth = minOf(maxWidth * 0.30f, coverHeight * 0.67f); val coverInset = if (coverMode) coverWidth + 28.dp else 0.dp
            // Padding on the cover's side keeps the list from running under the cover, and the
            // bottom padding keeps the last shelf clear of the dock.
            LazyColumn(Modifier.fillMaxSize().padding(start = if(coverMode && coverLeft) coverInset else 0.dp, end = if(coverMode && !coverLeft) coverInset else 0.dp), contentPadding=PaddingValues(bottom=cinemaDockHeight()+12.dp), verticalArrangement=Arrangement.spacedBy(18.dp)) {
                if (layout?.flag("hero", true) != false && selected != null) {
                    // Text is hidden in cover mode because the cover draws its own caption. An
                    // indicator tap sets `heroIndex` directly, and rotation continues from that index.
                    item { CinemaHeroPanel(selected, onPlay, { onOpen(selected) }, onSearch, compact, coverMode && coverLeft, showCover=false, showText = !coverMode, styleId = layout?.text("style","structured") ?: "structured", hero=hero, selected=heroIndex); heroIndicators(hero.size, heroIndex) {heroIndex=it} }
                }
                // The loading carousel appears only while nothing can fill the hero. An error
                // replaces the content with a retry that reloads the catalog.
                if (state.homeLoading && hero.isEmpty()) item { LoadingHomeCarousel() }; if (state.homeError.isNotBlank()) item { HomeContentBlocked { viewModel.refreshCatalog() } }
                // This shelf needs both the `recent_live` layout flag and the `live` feature, and
                // shows at most 20 channels.
                if ((layout?.flag("recent_live", true) != false) && (features?.flag("live", true) != false) && state.recentChannels.isNotEmpty()) item { PosterShelf("Continuar assistindo", state.recentChannels.take(20).map(HomePoster::recentPoster), onOpen, false) }
                // When the catalog has no movies the shelf falls back to recently watched movies,
                // and it uses the larger card size.
                if ((layout?.flag("movies", true) != false) && showMovies) item { PosterShelf("Filmes recentes", (state.movies.take(20).map(HomePoster::movie).ifEmpty{ state.recentMovies.take(20).map(HomePoster::recentPoster) }), onOpen, true) }
                // Like the movie shelf, this falls back to recent series when the series catalog
                // is empty.
                if ((layout?.flag("series", true) != false) && showSeries) item { PosterShelf("Séries recentes", (state.series.take(20).map(HomePoster::series).ifEmpty{ state.recentSeries.take(20).map(HomePoster::recentPoster) }), onOpen) }
                // The empty state looks only at the movie and series catalogs, so it can appear
                // alongside recent-channel shelves.
                if (!state.homeLoading && state.movies.isEmpty() && state.series.isEmpty() && state.homeError.isBlank()) item { EmptyHome() }
            }
            // The cover is a focusable poster pinned to the same side as the padding reserved
            // above, and clicking it opens the selected item.
            if (coverMode) FocusableSurface(onClick={selected?.let(onOpen)}, modifier=Modifier.align(if(coverLeft)Alignment.TopStart else Alignment.TopEnd).padding(horizontal=12.dp,vertical=8.dp).width(coverWidth).height(coverHeight), borderWidth=0.dp, containerColor=Color(0xFF101828)) { Box(Modifier.fillMaxSize().clip(RoundedCornerShape(22.dp)).background(Brush.verticalGradient(listOf(Color(0xFF191A2A),Color(0xFF08080D))))) {
                // The gradient stays clear down to 58% of the height, then darkens so the caption
                // stays readable.
                selected?.image?.let{AsyncImage(it,null,Modifier.fillMaxSize(),contentScale=ContentScale.Crop)}; Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent,.58f to Color.Transparent,1f to Color(0xDD050508))))
                Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(18.dp), verticalArrangement=Arrangement.spacedBy(8.dp)){
                    // Year "2021" with rating "7.5" shows "2021 · ★ 7.5". A blank year with rating
                    // "0" shows "★ --".
                    Text("${selected?.year?.takeIf{it.isNotBlank()}?.let{"$it · "}.orEmpty()}★ ${selected?.rating?.takeIf{it.isNotBlank()&&it!="0"} ?: "--"}", color=Color(0xFFE1B94D),fontSize=12.sp,maxLines=1); Text("▶  Assistir agora",color=Color.White,fontSize=18.sp,fontWeight=FontWeight.Black)}
            } }
        }
    }
    // "Sair" calls `onExit`. "Continuar" and dismissing both close the dialog and keep the app
    // open.
    if (askExit) StyledAppAlertDialog(
        onDismissRequest={askExit=false},
        confirmButton={Button(onExit, Modifier.appFocusTarget(true)){ Text("Sair") }},
        dismissButton={TextButton(onClick={askExit=false}, modifier=Modifier.appFocusTarget(true)){ Text("Continuar") }},
        title={ Text("Deseja sair do aplicativo?") }
    )
}

/**
 * The shelf filters posters itself, and when nothing survives it emits nothing, title included.
 */
@Composable internal fun PosterShelf(title:String,list:List<HomePoster>,onOpen:(HomePoster)->Unit,large:Boolean=false){
    val safe=list.filter(::safeForHome)
    if(safe.isEmpty())return
    BoxWithConstraints(Modifier.fillMaxWidth()){
        // Large cards take a quarter of the width, clamped to 120–170dp; others take a fifth,
        // clamped to 92–140dp. At 800dp width both clamp, giving 170dp and 140dp.
        val carouselCardWidth=if(large)(maxWidth/4f).coerceIn(120.dp,170.dp) else (maxWidth/5f).coerceIn(92.dp,140.dp)
        // Keys combine kind and id, so a movie and a series that share an id do not collide. Lazy
        // lists still require each kind:id pair to be unique within one shelf.
        Column(verticalArrangement=Arrangement.spacedBy(10.dp)){Text(title,color=Color.White,fontWeight=FontWeight.SemiBold,style=MaterialTheme.typography.titleMedium,modifier=Modifier.padding(horizontal=28.dp));LazyRow(contentPadding=PaddingValues(horizontal=28.dp),horizontalArrangement=Arrangement.spacedBy(12.dp)){items(safe.size,key={"${safe[it].kind}:${safe[it].id}"}){index->val poster=safe[index]
        FocusableSurface(onClick={onOpen(poster)}, modifier=Modifier.width(carouselCardWidth), shape=RoundedCornerShape(20.dp), containerColor=Color(0xFF11111E), borderWidth=0.dp){
            Column(Modifier.fillMaxSize().background(Color(0xFF11111E))){Box(Modifier.weight(1f).fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0xFF1A1B2B),Color(0xFF0A0A10)))),contentAlignment=Alignment.BottomStart){
                if(!poster.image.isNullOrBlank())PosterArtwork(poster.image,Modifier.fillMaxSize(),ContentScale.Crop)
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent,.60f to Color.Transparent,1f to Color(0xC8000008))))
                // The quality tag is drawn only for a non-blank quality, in the bottom-start
                // corner.
                if(poster.quality.isNotBlank())Text(poster.quality,Modifier.padding(start=5.dp,bottom=5.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xE62A1026)).padding(horizontal=4.dp,vertical=1.dp),color=Color(0xFFFF5A36),fontSize=8.sp,fontWeight=FontWeight.Black,maxLines=1)
                // The rating pill is skipped for a blank rating or "0", the same rule the cover
                // caption uses.
                if(poster.rating.isNotBlank()&&poster.rating!="0")Row(Modifier.align(Alignment.TopEnd).padding(end=5.dp,top=5.dp).clip(RoundedCornerShape(999.dp)).background(Color(0xC8000006)).padding(horizontal=5.dp,vertical=2.dp),verticalAlignment=Alignment.CenterVertically){PosterArtwork("assets/icons/star.webp",Modifier.size(10.dp),ContentScale.Fit,colorFilter=ColorFilter.tint(Color(0xFFB9904A)));Spacer(Modifier.width(2.dp));Text(poster.rating,color=Color.White,fontSize=10.sp,fontWeight=FontWeight.Black)}
            }
            // Long titles are cut to one line with an ellipsis.
            Text(poster.title,Modifier.fillMaxWidth().background(Color(0xFF11111E)).padding(start=10.dp,end=10.dp,top=8.dp,bottom=10.dp),color=Color(0xFFF3EBD8),fontSize=13.sp,fontWeight=FontWeight.Black,maxLines=1,overflow=TextOverflow.Ellipsis)}
        }
    }}}}
}

/**
 * Poster kinds other than "live" and "series" are checked as movies, and the restriction check
 * receives only the id, the type and the title.
 */
private fun safeForHome(poster: HomePoster): Boolean = !AdultContentGuard.isRestricted(
    PlaybackRequest(
        contentId = poster.id,
        contentType = when (poster.kind) {
            "live" -> ContentType.LIVE
            "series" -> ContentType.SERIES
            else -> ContentType.MOVIE
        },
        title = poster.title,
        null,
        null,
    ),
)

/**
 * The badge appears only for a positive count.
 */
@Composable fun HomeTopAction(label:String, icon: ImageVector, tint:Color, count:Int=0,onClick:()->Unit){
    // This uses the same 500dp height threshold as the home screen. The key handler consumes every
    // DPAD-down press, so focus search never runs from these buttons; other keys pass through.
    val zones = LocalAppFocusZones.current; val compact = LocalConfiguration.current.screenHeightDp < 500
    // DPAD down leaves the header for the body, falling back to the menu when the body takes no focus
    FocusableSurface(onClick,Modifier.size(if(compact)40.dp else 44.dp).onPreviewKeyEvent{if(it.type==KeyEventType.KeyDown&&it.key==Key.DirectionDown){if(!zones.body())zones.menu();true}else false},focusZone=AppFocusArea.Header,borderWidth=0.dp,containerColor=Color(0xF019293D)){Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){BadgedBox(badge={ if(count>0)Badge(containerColor=Color(0xFFE3394C),contentColor=Color.White){Text("$count",fontSize=8.2.sp,fontWeight=FontWeight.Black)}}){Icon(icon,label,tint=tint)}}}
}

/**
 * Hero banner of the selected highlight: backdrop, title, description and the play, details and
 * search buttons. With [showCover] the poster is also drawn on the [coverLeft] or right side.
 */
@Composable private fun CinemaHeroPanel(poster: HomePoster, onPlay: (HomePoster) -> Unit, onOpen: () -> Unit, onSearch: () -> Unit, compact: Boolean, coverLeft: Boolean, showCover: Boolean, showText: Boolean, styleId: String, hero: List<HomePoster>, selected: Int) {
    Box(Modifier.fillMaxWidth().height(if (compact) 200.dp else 320.dp)) {
        AsyncImage(poster.backdrop ?: poster.image, poster.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xE6070B15), Color.Transparent))))
        if (showCover) Box(Modifier.align(if (coverLeft) Alignment.CenterStart else Alignment.CenterEnd).padding(28.dp).fillMaxHeight().aspectRatio(0.67f)) { HeroCover(poster)() }
        if (showText) Column(Modifier.align(Alignment.CenterStart).fillMaxWidth(0.55f).padding(horizontal = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(poster.title, color = Color.White, style = MaterialTheme.typography.headlineMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(poster.description, color = Color(0xFFD2DFEE), maxLines = if (compact) 2 else 4, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { Button({ onPlay(poster) }) { Text("Assistir") }; OutlinedButton(onOpen) { Text("Detalhes") }; OutlinedButton(onSearch) { Text("Buscar") } }
        }
    }
}

/** One dot per highlight, the selected one wider; a click selects that highlight. */
@Composable private fun heroIndicators(count: Int, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)) {
        repeat(count) { index -> val current = index == selected % count; Box(Modifier.size(if (current) 18.dp else 8.dp, 8.dp).clip(RoundedCornerShape(4.dp)).background(if (current) Color.White else Color(0x66FFFFFF)).clickable { onSelect(index) }) }
    }
}

/** Image from a remote URL or, for an "assets/..." path, from the bundled assets. */
@Composable private fun PosterArtwork(model: String, modifier: Modifier, contentScale: ContentScale, colorFilter: ColorFilter? = null) =
    AsyncImage(if (model.startsWith("assets/")) "file:///android_asset/" + model.removePrefix("assets/") else model, null, modifier, contentScale = contentScale, colorFilter = colorFilter)

@Composable private fun LoadingHomeCarousel() = Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

@Composable private fun HomeContentBlocked(onRetry: () -> Unit) = Column(Modifier.fillMaxWidth().padding(28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text("Não foi possível carregar o conteúdo.", color = Color.White); Button(onRetry) { Text("Tentar novamente") }
}

@Composable private fun EmptyHome() = Text("Nenhum conteúdo disponível.", Modifier.fillMaxWidth().padding(28.dp), color = Color(0xFFB8C7DB))

/** Shelf mappers: channels and watched items are shown as they are; catalog rows get their kind. */
private fun HomePoster.recentPoster() = this
private fun HomePoster.movie() = copy(kind = "movie")
private fun HomePoster.series() = copy(kind = "series")
