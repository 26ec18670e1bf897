/*
 * Describes a user record that Moshi reads from JSON.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

/**
 * An absent verified key yields false.
 */
@JsonClass(generateAdapter = true)
data class AppUser(
    val id: Long,
    val name: String,
    val email: String?,
    val role: String?,
    val verified: Boolean = false,
    val avatar_url: String?,
)
