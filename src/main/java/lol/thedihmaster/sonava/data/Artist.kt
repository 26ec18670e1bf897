/*
 * Holds an artist's id, name and optional url, parsed by Moshi.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Artist(val id: Long, val name: String, val url: String?)
