/*
 * Draws the app's main screen: a shell that picks navigation, header and content from the window
 * width and from the view model's UI state. SonavaRoot collects MainViewModel.state and passes
 * that snapshot to Header and Content. User actions go back to the model as calls such as
 * selectTab, openGenre, openArtist, back and onQueryChange, and the model publishes a new state
 * that redraws the screen. Playback is not handled here: track taps go to the caller's playAll,
 * and the mini player and full player sheet get the MediaController through controllerProvider.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.session.MediaController
import coil.compose.AsyncImage
import lol.thedihmaster.sonava.R
import lol.thedihmaster.sonava.data.ArtistSummary
import lol.thedihmaster.sonava.data.Track
import lol.thedihmaster.sonava.ui.theme.AppBackground
import lol.thedihmaster.sonava.ui.theme.AvatarCircle
import lol.thedihmaster.sonava.ui.theme.appearStaggered
import lol.thedihmaster.sonava.ui.theme.card
import lol.thedihmaster.sonava.ui.theme.well

/**
 * Builds the five tab entries in a fixed order. The rail and the bottom bar both call it, so both
 * show the same tabs in the same order. A new list is built on each call.
 */
@Composable
private fun tabSpecs(): List<TabSpec> = listOf(
    TabSpec(Tab.Browse, "کاوش") { Icon(Icons.Default.Home, contentDescription = null) },
    TabSpec(Tab.Genres, "سبک\u200cها") { Icon(Icons.Default.List, contentDescription = null) },
    TabSpec(Tab.Artists, "هنرمندان") { Icon(Icons.Default.Person, contentDescription = null) },
    TabSpec(Tab.Search, "جست\u200cوجو") { Icon(Icons.Default.Search, contentDescription = null) },
    TabSpec(Tab.Account, "حساب") { Icon(Icons.Default.AccountCircle, contentDescription = null) },
)

/**
 * Root shell. Adapts to the window width: a navigation rail and a wider grid on
 * non-compact screens, a bottom navigation bar on compact ones.
 */
@Composable
fun SonavaRoot(
    widthSizeClass: WindowWidthSizeClass,
    playAll: (List<Track>, Int) -> Unit,
    controllerProvider: () -> MediaController?,
    model: MainViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so state updates are not collected while the screen is
    // below the started state.
    val state by model.state.collectAsStateWithLifecycle()
    // Only Compact counts as narrow. Medium and Expanded both get the side rail instead of the
    // bottom bar.
    val wide = widthSizeClass != WindowWidthSizeClass.Compact
    // Sets the track grid width: Expanded gives 3 columns, Medium gives 2, and any other class,
    // including Compact, gives 1.
    val columns = when (widthSizeClass) {
        WindowWidthSizeClass.Expanded -> 3
        WindowWidthSizeClass.Medium -> 2
        else -> 1
    }
    // Whether the full player sheet is open is kept only in this composition, not in the view
    // model. The mini player's expand callback sets it, and dismissing the sheet clears it.
    var showPlayer by remember { mutableStateOf(false) }

    AppBackground {
        Row(Modifier.fillMaxSize()) {
            if (wide) {
                // The transparent container lets AppBackground show through behind the rail.
                NavigationRail(
                    modifier = Modifier.statusBarsPadding(),
                    containerColor = Color.Transparent,
                ) {
                    tabSpecs().forEach { spec ->
                        NavigationRailItem(
                            selected = state.tab == spec.tab,
                            onClick = { model.selectTab(spec.tab) },
                            icon = spec.icon,
                            label = { Text(spec.label) },
                        )
                    }
                }
            }
            // weight(1f) gives the Scaffold whatever width is left after the rail, or the full row
            // when there is no rail.
            Scaffold(
                modifier = Modifier.weight(1f),
                topBar = { Header(state, model, wide) },
                bottomBar = {
                    Column {
                        // The mini player sits in the bottom slot on every width, above the
                        // navigation bar on compact screens and alone on wide ones.
                        MiniPlayer(controllerProvider = controllerProvider, onExpand = { showPlayer = true })
                        if (!wide) {
                            NavigationBar(containerColor = Color.Transparent) {
                                tabSpecs().forEach { spec ->
                                    NavigationBarItem(
                                        selected = state.tab == spec.tab,
                                        onClick = { model.selectTab(spec.tab) },
                                        icon = spec.icon,
                                        label = { Text(spec.label) },
                                    )
                                }
                            }
                        }
                    }
                },
                containerColor = Color.Transparent,
            ) { pad ->
                Box(Modifier.fillMaxSize().padding(pad)) {
                    // Loading takes priority over an error, and an error takes priority over
                    // content. A stale error stays hidden while a reload is running.
                    if (state.loading) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                        }
                    } else if (state.error != null) {
                        // The error message was just checked for null. The view model's load is
                        // passed as the retry action.
                        ErrorState(state.error!!, model::load)
                    } else {
                        Content(state, model, columns, playAll)
                    }
                }
            }
        }
    }

    // The sheet is composed after the whole background tree, so it renders on top of it.
    if (showPlayer) {
        NowPlayingSheet(controllerProvider = controllerProvider, onDismiss = { showPlayer = false })
    }
}

@Composable
private fun Content(state: UiState, model: MainViewModel, columns: Int, playAll: (List<Track>, Int) -> Unit) {
    // Branch order matters here. Once the user has opened a genre or artist, isDrilledIn makes the
    // track list win even while the Genres or Artists tab is selected. The Account tab matches no
    // branch, so this area stays empty for it.
    when {
        state.tab == Tab.Browse || state.tab == Tab.Search || model.isDrilledIn ->
            AdaptiveList(columns, state.tracks, keyOf = { it.id }) { track ->
                TrackCard(track) {
                    // The queue holds only playable tracks, and the index is looked up in that
                    // filtered list. For example, with tracks [A playable, B not, C playable],
                    // tapping C calls playAll([A, C], 1).
                    val queue = state.tracks.filter { it.playable }
                    playAll(queue, queue.indexOf(track))
                }
            }
        // Genre and artist grids use at least 2 columns, even on compact screens where tracks get
        // 1.
        state.tab == Tab.Genres ->
            AdaptiveList(maxOf(columns, 2), state.genres, keyOf = { it.genre }) { genre ->
                FacetCard(genre.genre, "${genre.trackCount} اثر") { model.openGenre(genre.genre) }
            }
        state.tab == Tab.Artists ->
            AdaptiveList(maxOf(columns, 2), state.artists, keyOf = { it.id }) { artist ->
                ArtistCard(artist) { model.openArtist(artist) }
            }
    }
}

@Composable
private fun <T> AdaptiveList(
    columns: Int,
    items: List<T>,
    keyOf: (T) -> Any,
    content: @Composable (T) -> Unit,
) {
    // An empty list shows a centred message and returns before any grid is built.
    if (items.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("چیزی پیدا نشد.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys must be unique within the list, because the lazy grid rejects duplicate keys. The
        // item's position is passed to appearStaggered.
        itemsIndexed(items, key = { _, it -> keyOf(it) }) { index, item ->
            Box(Modifier.appearStaggered(index)) { content(item) }
        }
    }
}

@Composable
private fun Header(state: UiState, model: MainViewModel, wide: Boolean) {
    Column(Modifier.statusBarsPadding().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The leading slot shows a back button while drilled in. Otherwise it shows the app
            // mark, but only on compact screens.
            if (model.isDrilledIn) {
                IconButton(onClick = { model.back() }) { Icon(Icons.Default.ArrowBack, contentDescription = "برگشت") }
                Spacer(Modifier.width(4.dp))
            } else if (!wide) {
                Image(
                    painter = painterResource(R.drawable.sonava_mark),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
                Spacer(Modifier.width(9.dp))
            }
            // A genre or artist scope shows its own name. Otherwise the title comes from the tab,
            // and the Browse, Genres and Artists tabs share the app name.
            val title = when (val s = state.scope) {
                is Scope.Genre -> s.name
                is Scope.Artist -> s.name
                else -> when (state.tab) {
                    Tab.Search -> "جست\u200cوجو"
                    Tab.Account -> "حساب"
                    else -> "Sonava"
                }
            }
            Text(
                title,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // The search field exists only on the Search tab. Its text always comes from state.query,
        // so typed text appears only once onQueryChange has updated the state.
        if (state.tab == Tab.Search) {
            Spacer(Modifier.height(10.dp))
            // The well background and the text field use the same shape, and every container and
            // indicator colour is transparent, so only the well's styling shows.
            val pillShape = RoundedCornerShape(16.dp)
            TextField(
                value = state.query,
                onValueChange = model::onQueryChange,
                modifier = Modifier.fillMaxWidth().well(pillShape),
                placeholder = { Text("نام آهنگ، خواننده یا سبک…") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = pillShape,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    cursorColor = MaterialTheme.colorScheme.primary,
                ),
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun TrackCard(track: Track, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // clickable comes before padding, so the whole card, padding included, responds to taps. Taps
    // are ignored when the track is not playable.
    Row(
        Modifier
            .fillMaxWidth()
            .card(shape)
            .clickable(enabled = track.playable, onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(52.dp).well(RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            // With no cover, the box shows the title's first character. An empty title leaves the
            // box blank, because take(1) returns an empty string.
            if (track.coverUrl != null) {
                AsyncImage(track.coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(track.title.take(1), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // The genre is appended only when it is non-null. For example, artist "X" with genre
            // "Pop" shows "X · Pop", and with no genre just "X".
            Text(
                track.artist.name + (track.genre?.let { " · $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The play button shares the card's action and enabled state. When the track can't be
        // played, the icon is dimmed to 40% alpha.
        IconButton(onClick = onClick, enabled = track.playable) {
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = "پخش",
                tint = if (track.playable) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
            )
        }
    }
}

/**
 * A generic title-and-subtitle card. The genre grid uses it with the genre name and its track
 * count.
 */
@Composable
private fun FacetCard(title: String, subtitle: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .card(shape)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(2.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ArtistCard(artist: ArtistSummary, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().card(shape).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (artist.avatarUrl != null) {
            // A 24dp corner radius on a 48dp box clips the avatar to a circle, the same size as
            // the AvatarCircle fallback used when there is no avatar URL.
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(24.dp))) {
                AsyncImage(artist.avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        } else {
            AvatarCircle(artist.name, 48.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(artist.name, color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // Shows the artist's track count followed by a fixed label.
            Text("${artist.trackCount} اثر", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    // Centres the error message with a retry button below it. The button calls the onRetry it was
    // given, which SonavaRoot wires to the view model's load.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry) { Text("تلاش مجدد") }
    }
}
