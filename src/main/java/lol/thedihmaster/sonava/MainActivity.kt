/*
 * Hosts the Compose UI, connects a media controller to PlaybackService and turns a tapped list
 * into a playback queue. onCreate asks for notification permission on Android 13 and later, starts
 * the controller connection and sets the content, which also runs a release check. SonavaRoot gets
 * playAll and a lambda that reads the controller state, so it sees the controller once it
 * connects. onDestroy releases the controller.
 */
package lol.thedihmaster.sonava

import android.Manifest
import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import lol.thedihmaster.sonava.data.Track
import lol.thedihmaster.sonava.playback.Artwork
import lol.thedihmaster.sonava.playback.PlaybackService
import lol.thedihmaster.sonava.ui.SonavaRoot
import lol.thedihmaster.sonava.ui.theme.SonavaTheme
import lol.thedihmaster.sonava.update.UpdateDialog
import lol.thedihmaster.sonava.update.UpdateManager
import lol.thedihmaster.sonava.update.UpdateStatus

class MainActivity : ComponentActivity() {
    // Compose state, so the mini player and the sheet pick the controller up when it connects.
    var controller: MediaController? by mutableStateOf(null)

    /**
     * Registered as a field because a result launcher must be registered before the activity
     * starts; the result is ignored, so the app carries on whether or not the permission is
     * granted.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* granted */ }

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        // The controller connects asynchronously and stays null until this listener runs; playAll
        // ignores taps made before then. One that connects after onDestroy is released at once.
        future.addListener({
            if (isDestroyed) future.get().release() else controller = future.get()
        }, MoreExecutors.directExecutor())

        setContent {
            SonavaTheme {
                // Check for a newer release once the UI is up.
                val context = LocalContext.current
                // Starts as UpToDate so that no dialog shows until the check returns.
                var update by remember { mutableStateOf<UpdateStatus>(UpdateStatus.UpToDate) }
                // The Unit key runs the check once when this enters composition, not on every
                // recomposition.
                LaunchedEffect(Unit) { update = UpdateManager.check() }

                SonavaRoot(
                    widthSizeClass = calculateWindowSizeClass(this).widthSizeClass,
                    playAll = { tracks, i -> playAll(tracks, i) },
                    controllerProvider = { controller },
                )

                if (update is UpdateStatus.Optional || update is UpdateStatus.Forced) {
                    // The enclosing if ensures the status is Forced or Optional, so the cast to
                    // Optional is reached only when it is not Forced.
                    val info = (update as? UpdateStatus.Forced)?.info
                        ?: (update as UpdateStatus.Optional).info
                    UpdateDialog(
                        status = update,
                        onUpdate = { UpdateManager.downloadAndInstall(context, info) },
                        onDismiss = { update = UpdateStatus.UpToDate },
                    )
                }
            }
        }
    }

    /** Queue the whole list and start at [index]. */
    private fun playAll(tracks: List<Track>, index: Int) {
        val c = controller ?: return
        // Tracks with no audioUrl are dropped from the queue.
        val items = tracks.mapNotNull { t ->
            val url = t.audioUrl ?: return@mapNotNull null
            val builder = MediaItem.Builder().setUri(url)
                .setMediaId("track:${t.id}")
            val metadata = MediaMetadata.Builder().setTitle(t.title).setArtist(t.artist.name)
            Artwork.apply(metadata, this, t.coverUrl)
            builder.setMediaMetadata(metadata.build())
                .build()
        }
        // With nothing playable, the current queue is left as it is.
        if (items.isEmpty()) return
        // The start index is clamped to the queue, so an index of 5 with 3 items starts at item 2,
        // at position 0.
        c.setMediaItems(items, index.coerceIn(0, items.lastIndex), 0)
        c.prepare()
        c.play()
    }

    override fun onDestroy() {
        // Set to null after release, so controllerProvider stops returning a released controller.
        controller?.release()
        controller = null
        super.onDestroy()
    }
}
