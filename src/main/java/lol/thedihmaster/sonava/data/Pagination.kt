/*
 * Page, limit and a nullable total that accompany paged list replies.
 */
package lol.thedihmaster.sonava.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Pagination(val page: Int, val limit: Int, val total: Long?)
