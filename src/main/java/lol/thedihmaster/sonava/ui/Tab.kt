/*
 * Five top-level tabs; declaration order fixes each one's ordinal value.
 */
package lol.thedihmaster.sonava.ui

enum class Tab { Browse, Genres, Artists, Search, Account }
