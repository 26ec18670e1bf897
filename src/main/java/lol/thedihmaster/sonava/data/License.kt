/*
 * Describes a license, where redistributable is false unless the JSON sets it.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class License(val id: String, val label: String?, val redistributable: Boolean = false)
