/*
 * Runs playback in a media library service: onCreate builds an ExoPlayer and wraps it in a library
 * session whose callback serves a browse tree, and onDestroy tears both down. Browse requests
 * reach onGetChildren, which runs childrenOf on a Main coroutine and completes a future with the
 * items or an I/O error. childrenOf maps parent ids to API calls, and every playable track it
 * returns is stored in resolved by its media id. onGetItem and onAddMediaItems read that map, so a
 * track can only be looked up or made playable after a browse has listed it.
 */
package lol.thedihmaster.sonava.playback

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import lol.thedihmaster.sonava.R
import lol.thedihmaster.sonava.data.SonavaApi
import lol.thedihmaster.sonava.data.Track

/**
 * Media library service that owns the player and exposes the catalogue for browsing.
 */
class PlaybackService : MediaLibraryService() {

    /**
     * Null before onCreate and after onDestroy; onGetSession hands out whatever this holds at the
     * time it is called.
     */
    private var mediaSession: MediaLibrarySession? = null

    // Browse requests run on Main.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lazy, so the API client is only created when the first catalogue request needs it.
     */
    private val api by lazy { SonavaApi.create() }

    // mediaId -> playable item, filled while browsing.
    private val resolved = mutableMapOf<String, MediaItem>()

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            // Music attributes; the player handles audio focus itself.
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            // BECOMING_NOISY = headphones unplugged.
            .setHandleAudioBecomingNoisy(true)
            .build()
        // LibraryCallback is an inner class so it can reach scope, resolved and childrenOf of this
        // service.
        mediaSession = MediaLibrarySession.Builder(this, player, LibraryCallback()).build()

        // Own channel and status-bar icon for the media notification.
        val notificationProvider = DefaultMediaNotificationProvider.Builder(this)
            .setChannelId(PLAYBACK_CHANNEL)
            .setChannelName(R.string.playback_channel_name)
            .build()
        notificationProvider.setSmallIcon(R.drawable.ic_stat_sonava)
        setMediaNotificationProvider(notificationProvider)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onDestroy() {
        // The player is released before the session that wraps it, and cancelling scope then stops
        // browse coroutines still waiting on the network.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * A browsable, non-playable folder item.
     */
    private fun browsableFolder(id: String, title: String) = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .build(),
        )
        .build()

    /**
     * Media ids take the form track:<id>, e.g. track 7 becomes track:7. The URI set here gives the
     * item the local configuration that remember and onAddMediaItems check. Artwork.apply adds the
     * cover URI or, with no cover URL, the embedded fallback cover.
     */
    private fun playableItem(t: Track): MediaItem =
        MediaItem.Builder()
            .setMediaId("track:${t.id}")
            .setUri(t.audioUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(t.title)
                    .setArtist(t.artist.name)
                    .setGenre(t.genre)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .also { Artwork.apply(it, this, t.coverUrl) }
                    .build(),
            )
            .build()

    /**
     * Folder items have no URI and so no local configuration, so only playable tracks are stored.
     * A repeated id replaces the older entry, and no entry is ever removed. The list itself is
     * returned unchanged.
     */
    private fun remember(items: List<MediaItem>): List<MediaItem> = items.onEach { item ->
        if (item.localConfiguration != null) resolved[item.mediaId] = item
    }

    /**
     * Ids not matched below, and artist ids whose number part does not parse, yield an empty list
     * rather than an error. Exceptions from the API calls propagate to onGetChildren.
     */
    internal suspend fun childrenOf(parentId: String): List<MediaItem> = when {
        parentId == ROOT -> listOf(
            browsableFolder(POPULAR, "محبوب\u200cترین\u200cها"),
            browsableFolder(GENRES, "سبک\u200cها"),
            browsableFolder(ARTISTS, "هنرمندان"),
        )
        parentId == POPULAR -> remember(api.tracks(50).data.map(::playableItem))
        parentId == GENRES -> api.genres().data.map { g ->
            browsableFolder("genre:${g.genre}", g.genre)
        }
        // The artist name is packed into the id after a bar, and only the part before the first
        // bar is parsed back.
        parentId == ARTISTS -> api.artists(50).data.map { a ->
            browsableFolder("artist:${a.id}|${a.name}", a.name)
        }
        parentId.startsWith("genre:") ->
            remember(api.tracksByGenre(parentId.removePrefix("genre:")).data.map(::playableItem))
        parentId.startsWith("artist:") -> {
            // Ids look like artist:<id>|<name>; only the number is used.
            val id = parentId.removePrefix("artist:").substringBefore('|').toLongOrNull()
                ?: return emptyList()
            remember(api.tracksByArtist(id).data.map(::playableItem))
        }
        else -> emptyList()
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(browsableFolder(ROOT, "سوناوا"), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Callbacks are not suspend: a settable future, filled from a coroutine.
            val result = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            // Runs on Main, so childrenOf and its writes to resolved happen on the main thread.
            scope.launch {
                result.set(
                    try {
                        // Any exception from childrenOf, including a failed API call, lands in the
                        // catch below, so the future is completed in either case.
                        LibraryResult.ofItemList(ImmutableList.copyOf(childrenOf(parentId)), params)
                    } catch (e: Exception) {
                        // Offline or backend down: report an error instead of an empty folder.
                        LibraryResult.ofError(SessionError.ERROR_IO)
                    },
                )
            }
            return result
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Only ids seen in an earlier browse of a track list are found, e.g. track:7 after
            // browsing popular. Anything else, folders included, gets ERROR_BAD_VALUE.
            val hit = resolved[mediaId]
            return Futures.immediateFuture(
                if (hit != null) LibraryResult.ofItem(hit, null)
                else LibraryResult.ofError(SessionError.ERROR_BAD_VALUE),
            )
        }

        /**
         * Ids that were never browsed are returned unchanged, still without a URI.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            // Items without a local configuration are replaced by the resolved playable item, if known.
            Futures.immediateFuture(
                mediaItems.map { item ->
                    if (item.localConfiguration != null) item
                    else resolved[item.mediaId] ?: item
                }.toMutableList(),
            )
    }

    /**
     * These strings are the media ids of the root and its three folders, matched exactly in
     * childrenOf. PLAYBACK_CHANNEL is the notification channel id.
     */
    private companion object {
        const val PLAYBACK_CHANNEL = "sonava_playback"
        const val ROOT = "root"
        const val POPULAR = "popular"
        const val GENRES = "genres"
        const val ARTISTS = "artists"
    }
}
