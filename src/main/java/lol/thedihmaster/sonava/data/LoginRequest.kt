package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

/**
 * The body of SonavaApi.login.
 */
@JsonClass(generateAdapter = true)
data class LoginRequest(val email: String, val password: String)
