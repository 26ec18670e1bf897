/*
 * Pairs a genre name with its track count, and an absent track_count yields 0.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenreSummary(
    val genre: String,
    @Json(name = "track_count") val trackCount: Int = 0,
)
