/*
 * Wraps the list of genre summaries that a JSON payload returns.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenreList(val data: List<GenreSummary>)
