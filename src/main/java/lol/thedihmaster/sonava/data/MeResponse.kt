/*
 * Wraps the signed-in user returned by the api/app/me call.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(val user: AppUser)
