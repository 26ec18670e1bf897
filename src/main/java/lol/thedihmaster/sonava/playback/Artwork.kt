package lol.thedihmaster.sonava.playback

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaMetadata
import lol.thedihmaster.sonava.R

/**
 * Cover art for media items: the remote cover as a URI, or the bundled fallback
 * cover embedded as bytes when there is no cover URL.
 */
internal object Artwork {
    // Loaded once per process.
    @Volatile private var fallback: ByteArray? = null

    fun fallbackCover(context: Context): ByteArray? {
        // Fast path without the lock once loaded; the second null check inside the lock stops
        // concurrent first calls from each reading the resource.
        fallback?.let { return it }
        return synchronized(this) {
            if (fallback == null) {
                // A failed read leaves the field null, so the item gets no artwork and the next
                // call tries again.
                fallback = runCatching {
                    context.resources.openRawResource(R.drawable.sonava_fallback_cover).use { it.readBytes() }
                }.getOrNull()
            }
            fallback
        }
    }

    /**
     * Sets the artwork URI when a cover URL is given, otherwise embeds the fallback cover.
     */
    fun apply(b: MediaMetadata.Builder, context: Context, coverUrl: String?): MediaMetadata.Builder {
        if (coverUrl != null) b.setArtworkUri(Uri.parse(coverUrl))
        else fallbackCover(context)?.let { b.setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER) }
        return b
    }
}
