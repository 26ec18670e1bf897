/*
 * Describes an artist listing entry that Moshi decodes from snake_case keys.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Missing counts become 0, and verified becomes false.
 */
@JsonClass(generateAdapter = true)
data class ArtistSummary(
    val id: Long,
    val name: String,
    val verified: Boolean = false,
    @Json(name = "track_count") val trackCount: Int = 0,
    @Json(name = "avatar_url") val avatarUrl: String?,
    val url: String?,
)
