/*
 * One page of tracks from every tracks query, with pagination that may be absent.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackList(val data: List<Track>, val pagination: Pagination?)
