/*
 * Shows the current track in two places: a compact bar with a play/pause toggle, and a bottom
 * sheet with artwork, a seek bar, elapsed and total times, and transport, shuffle and repeat
 * controls. Both composables take a controller provider and share rememberPlayerSnapshot, which
 * keeps a PlayerSnapshot state in step with the MediaController. Icons and enabled flags are drawn
 * from that snapshot, while every button sends its command straight to the live controller. The
 * sheet also reads position and duration from the controller every 500 ms, because the snapshot
 * does not carry them.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.session.MediaController
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import lol.thedihmaster.sonava.ui.theme.card
import lol.thedihmaster.sonava.ui.theme.well

/** Observes the MediaController and republishes a small snapshot the UI draws from. */
@Composable
private fun rememberPlayerSnapshot(controller: MediaController?): PlayerSnapshot {
    // The state is remembered for the life of the calling composable, so a recomposition does not
    // rebuild it. Until a controller arrives, callers see a default PlayerSnapshot().
    val snap = remember { mutableStateOf(PlayerSnapshot()) }
    /**
     * Keyed on the controller: a new instance removes the old listener and re-syncs. snap itself
     * is not reset, so the previous values show until syncPlayerSnapshot() runs.
     */
    DisposableEffect(controller) {
        // With no controller, nothing is registered and the snapshot keeps whatever it last held.
        if (controller == null) return@DisposableEffect NoOpDisposable()
        // The listener resyncs the whole snapshot on every batch of player events.
        val listener = PlayerSnapshotListener(controller, snap)
        // The listener is added before the first sync, so a change landing between the two is
        // still delivered.
        controller.addListener(listener)
        // This first sync fills the snapshot at once, so the UI does not wait for a player event
        // before showing the current track.
        snap.syncPlayerSnapshot(controller)
        ListenerDisposable(controller, listener)
    }
    // Reading .value here subscribes the caller, so each sync triggers a recomposition of whatever
    // reads the returned snapshot.
    return snap.value
}

/** Reads the controller's current state into this snapshot. */
internal fun MutableState<PlayerSnapshot>.syncPlayerSnapshot(controller: MediaController) {
    // A new PlayerSnapshot is built on every call instead of changing fields in place, so
    // assigning value is enough to notify Compose readers.
    value = PlayerSnapshot(
        hasItem = controller.currentMediaItem != null,
        isPlaying = controller.isPlaying,
        title = controller.mediaMetadata.title?.toString(),
        artist = controller.mediaMetadata.artist?.toString(),
        artwork = controller.mediaMetadata.artworkUri?.toString(),
        shuffle = controller.shuffleModeEnabled,
        repeat = controller.repeatMode,
        hasNext = controller.hasNextMediaItem(),
        hasPrev = controller.hasPreviousMediaItem(),
    )
}

@Composable
fun MiniPlayer(controllerProvider: () -> MediaController?, onExpand: () -> Unit) {
    // The provider is called during composition. When it starts returning a different controller,
    // rememberPlayerSnapshot's effect is keyed on it and rebinds.
    val controller = controllerProvider()
    val snap = rememberPlayerSnapshot(controller)
    // The early return comes after rememberPlayerSnapshot, so the listener stays registered while
    // the bar is hidden, and the bar reappears as soon as an item is set.
    if (!snap.hasItem) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .card(RoundedCornerShape(20.dp))
            .clickable(onClick = onExpand)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Artwork(snap.artwork, size = 40.dp, radius = 10.dp)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(snap.title ?: "", style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(snap.artist ?: "", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The toggle reads the live controller rather than snap, while the icon follows snap: it
            // pauses a buffering player, and restarts one that has ended.
            FilledIconButton(onClick = {
                controller ?: return@FilledIconButton
                Util.handlePlayPauseButtonAction(controller)
            }) {
                // PauseGlyph is drawn in onPrimary to match the content colour of the filled
                // button.
                if (snap.isPlaying) PauseGlyph()
                else Icon(Icons.Default.PlayArrow, contentDescription = "پخش/توقف")
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlayingSheet(controllerProvider: () -> MediaController?, onDismiss: () -> Unit) {
    val controller = controllerProvider()
    val snap = rememberPlayerSnapshot(controller)
    // Position and duration live outside the snapshot because they change continuously and player
    // events do not report them.
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // Holds the slider fraction while the user drags, and is null otherwise. While it is set, the
    // polled position cannot move the thumb back under the finger.
    var scrubbing by remember { mutableStateOf<Float?>(null) }

    // The loop runs even while paused. Keying on isPlaying restarts it, so a play or pause
    // refreshes the times at once instead of up to 500 ms later.
    LaunchedEffect(controller, snap.isPlaying) {
        while (true) {
            controller?.let {
                // Negative positions are clamped to zero before they reach the slider or fmt.
                position = it.currentPosition.coerceAtLeast(0)
                // An unknown or non-positive duration, such as the player's negative unset value,
                // becomes 0. The slider then shows 0 and seeking is skipped.
                duration = it.duration.takeIf { d -> d > 0 } ?: 0
            }
            delay(500)
        }
    }

    // Dismissal is reported through onDismiss. Whether the sheet stays shown depends on how the
    // caller handles that.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Artwork(snap.artwork, size = 220.dp, radius = 20.dp)
            Spacer(Modifier.height(20.dp))
            Text(snap.title ?: "", style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(snap.artist ?: "", style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(16.dp))

            // Scrubber
            val sliderValue = scrubbing ?: if (duration > 0) position.toFloat() / duration else 0f
            Slider(
                value = sliderValue,
                onValueChange = { scrubbing = it },
                onValueChangeFinished = {
                    val v = scrubbing
                    if (v != null && duration > 0 && controller != null) {
                        // The fraction is scaled back to milliseconds. For example, 0.25 of 200000
                        // ms seeks to 50000 ms.
                        controller.seekTo((v * duration).toLong())
                    }
                    scrubbing = null
                },
            )
            // Elapsed time is shown on the left and total time on the right, both from the polled
            // values, not from the drag. The labels do not follow the thumb while scrubbing.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(fmt(position), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(fmt(duration), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(12.dp))

            // Controls
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The new value is the opposite of the controller's own flag, not the snapshot's.
                // With no controller, the safe call skips the assignment.
                IconButton(onClick = { controller?.shuffleModeEnabled = controller?.shuffleModeEnabled != true }) {
                    if (snap.shuffle) Icon(Icons.Default.Shuffle, contentDescription = "درهم (روشن)",
                        tint = MaterialTheme.colorScheme.primary)
                    else Icon(Icons.Default.Shuffle, contentDescription = "درهم (خاموش)")
                }
                // Enabled follows the snapshot's hasPrev. When the controller updates it, the
                // snapshot resyncs and the button is redrawn.
                IconButton(onClick = { controller?.seekToPreviousMediaItem() }, enabled = snap.hasPrev) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "قبلی")
                }
                // Same toggle as the mini player, enlarged to 64 dp for the sheet.
                FilledIconButton(
                    onClick = {
                        controller ?: return@FilledIconButton
                        Util.handlePlayPauseButtonAction(controller)
                    },
                    modifier = Modifier.size(64.dp),
                ) {
                    if (snap.isPlaying) PauseGlyph()
                    else Icon(Icons.Default.PlayArrow, contentDescription = "پخش/توقف",
                        modifier = Modifier.size(32.dp))
                }
                IconButton(onClick = { controller?.seekToNextMediaItem() }, enabled = snap.hasNext) {
                    Icon(Icons.Default.SkipNext, contentDescription = "بعدی")
                }
                // Cycles OFF, then ALL, then ONE, then back to OFF. Any other mode value also
                // falls through to OFF.
                IconButton(onClick = {
                    controller ?: return@IconButton
                    controller.repeatMode = when (controller.repeatMode) {
                        Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                        Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                        else -> Player.REPEAT_MODE_OFF
                    }
                }) {
                    // The icon follows the snapshot, so after a tap it changes only once the
                    // controller reports the new mode and the snapshot resyncs.
                    when (snap.repeat) {
                        Player.REPEAT_MODE_ALL -> Icon(Icons.Default.Repeat, contentDescription = "تکرار همه",
                            tint = MaterialTheme.colorScheme.primary)
                        Player.REPEAT_MODE_ONE -> Icon(Icons.Default.RepeatOne, contentDescription = "تکرار همین اثر",
                            tint = MaterialTheme.colorScheme.primary)
                        else -> Icon(Icons.Default.Repeat, contentDescription = "بدون تکرار")
                    }
                }
            }
            // A text label is added under the controls for repeat-one, since that mode's icon
            // differs from repeat-all only in its glyph.
            if (snap.repeat == Player.REPEAT_MODE_ONE)
                Text("تکرار همین اثر", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onDismiss) { Text("بستن") }
        }
    }
}

@Composable
private fun Artwork(uri: String?, size: Dp, radius: Dp) {
    // The well-styled box sets the artwork's size and shape, so the frame still shows when there
    // is no artwork URI.
    Box(
        modifier = Modifier
            .size(size)
            .well(RoundedCornerShape(radius)),
        contentAlignment = Alignment.Center,
    ) {
        if (uri != null) {
            // Crop fills the square box without stretching, trimming any artwork that is not
            // square.
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Primitive ⏸ glyph drawn from two bars. */
@Composable
fun PauseGlyph() {
    // Two bars 4 dp wide with a 3 dp gap make a glyph 11 dp wide and 16 dp tall.
    Row(verticalAlignment = Alignment.Top) {
        repeat(2) { i ->
            Box(
                Modifier
                    .padding(start = if (i == 1) 3.dp else 0.dp)
                    .size(width = 4.dp, height = 16.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(MaterialTheme.colorScheme.onPrimary)
            )
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds, and minutes are not wrapped into hours. For example,
 * 125000 ms gives s = 125, which becomes "2:05".
 */
private fun fmt(ms: Long): String {
    // Zero and negative inputs return this fixed text, including the 0 that the sheet uses for an
    // unknown duration.
    if (ms <= 0) return "۰:۰۰"
    val s = ms / 1000
    // Seconds are padded to two digits, so 61000 ms shows as "1:01", not "1:1".
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
