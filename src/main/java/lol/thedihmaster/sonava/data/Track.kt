package lol.thedihmaster.sonava.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One track in the app API envelope. snake_case fields are mapped via @Json.
 */
@JsonClass(generateAdapter = true)
data class Track(
    val id: Long,
    val title: String,
    val genre: String?,
    val artist: Artist,
    @Json(name = "duration_ms") val durationMs: Long?,
    val plays: Long = 0,
    val likes: Long = 0,
    val license: License,
    /** Nullable: without it the track cannot be played. */
    @Json(name = "audio_url") val audioUrl: String?,
    @Json(name = "cover_url") val coverUrl: String?,
    @Json(name = "web_url") val webUrl: String?,
) {
    /** A track with an audio_url can be played. */
    val playable: Boolean get() = audioUrl != null
}
