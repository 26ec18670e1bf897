/*
 * Holds one immutable snapshot of screen state: tab, loading flag, loaded tracks, genres and
 * artists, optional error, query and scope.
 */
package lol.thedihmaster.sonava.ui

import lol.thedihmaster.sonava.data.ArtistSummary
import lol.thedihmaster.sonava.data.GenreSummary
import lol.thedihmaster.sonava.data.Track

/**
 * Defaults describe a first render: still loading, nothing loaded, no error.
 */
data class UiState(
    val tab: Tab = Tab.Browse,
    val loading: Boolean = true,
    val tracks: List<Track> = emptyList(),
    val genres: List<GenreSummary> = emptyList(),
    val artists: List<ArtistSummary> = emptyList(),
    val error: String? = null,
    val query: String = "",
    val scope: Scope = Scope.Popular,
)
