/*
 * Moshi-generated reply from the login endpoint, carrying the token and the user.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(val token: String, val user: AppUser)
