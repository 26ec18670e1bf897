/*
 * Sealed set of content scopes: popular, a genre, an artist, or a query.
 */
package lol.thedihmaster.sonava.ui

sealed interface Scope {
    data object Popular : Scope

    data class Genre(val name: String) : Scope

    data class Artist(val id: Long, val name: String) : Scope

    data class Query(val text: String) : Scope
}
