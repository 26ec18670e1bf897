/*
 * Wraps one page of artist summaries with optional pagination details from JSON.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ArtistList(val data: List<ArtistSummary>, val pagination: Pagination?)
