package lol.thedihmaster.sonava.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import lol.thedihmaster.sonava.data.ArtistSummary
import lol.thedihmaster.sonava.data.SonavaApi
import lol.thedihmaster.sonava.data.TrackList

/**
 * Holds all screen state for the main Sonava screen (the catalogue).
 *
 * The UI only reads [state] and calls the intents below.
 * The state is exposed as a [StateFlow].
 */
class MainViewModel(
    val api: SonavaApi = SonavaApi.create(),
) : ViewModel() {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var searchJob: Job? = null

    /** The track fetch in flight; the next one cancels it, so a slower answer can't replace its list. */
    private var tracksJob: Job? = null

    init {
        // The landing view starts loading as soon as the view model is created.
        loadPopular()
    }

    // ── Intents ────────────────────────────────────────────────────────────────

    /** User tapped one of the bottom bar tabs. */
    fun selectTab(tab: Tab) {
        _state.value = _state.value.copy(tab = tab)
        when (tab) {
            // Popular tracks are reloaded only when a genre, artist or query scope replaced them,
            // or back() dropped a genre's or artist's tracks. Otherwise the current list is kept.
            Tab.Browse -> if (_state.value.scope !is Scope.Popular || _state.value.tracks.isEmpty()) loadPopular()
            // Genres and artists are fetched once. An empty result or a failed load leaves the
            // list empty, so reopening the tab tries again.
            Tab.Genres -> if (_state.value.genres.isEmpty()) loadGenres()
            Tab.Artists -> if (_state.value.artists.isEmpty()) loadArtists()
            Tab.Search -> Unit
            Tab.Account -> Unit
        }
    }

    /** Goes back to the default landing view (popular tracks). */
    fun loadPopular() {
        _state.value = _state.value.copy(
            loading = true, error = null, scope = Scope.Popular
        )
        viewModelScope.launch {
            fetchTracks { api.tracks() }
        }
    }

    /** Loads the genre list for the Genres tab. Independent of track list. */
    fun loadGenres() {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val list = api.genres()
                _state.value = _state.value.copy(
                    loading = false, genres = list.data, error = null
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = friendlyError(e))
            }
        }
    }

    /** Loads the artists list for the Artists tab. */
    fun loadArtists() {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val list = api.artists()
                _state.value = _state.value.copy(
                    loading = false, artists = list.data, error = null
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = friendlyError(e))
            }
        }
    }

    /** Opens a genre and loads its tracks. */
    fun openGenre(genre: String) {
        _state.value = _state.value.copy(
            loading = true, error = null, scope = Scope.Genre(genre)
        )
        viewModelScope.launch {
            fetchTracks { api.tracksByGenre(genre) }
        }
    }

    /** Opens an artist and loads that artist's tracks. */
    fun openArtist(artist: ArtistSummary) {
        _state.value = _state.value.copy(
            loading = true, error = null, scope = Scope.Artist(artist.id, artist.name)
        )
        viewModelScope.launch {
            fetchTracks { api.tracksByArtist(artist.id) }
        }
    }

    /**
     * Retries what the current tab and scope show: an opened genre or artist reloads its tracks,
     * the Genres and Artists tabs their lists, a query searches again, anything else popular tracks.
     */
    fun load() {
        val s = _state.value
        when (val scope = s.scope) {
            is Scope.Genre -> openGenre(scope.name)
            is Scope.Artist -> openArtist(ArtistSummary(scope.id, scope.name, avatarUrl = null, url = null))
            else -> when {
                s.tab == Tab.Genres -> loadGenres()
                s.tab == Tab.Artists -> loadArtists()
                scope is Scope.Query -> {
                    _state.value = s.copy(loading = true, error = null)
                    viewModelScope.launch { fetchTracks { api.search(scope.text) } }
                }
                else -> loadPopular()
            }
        }
    }

    /** Back from a drilled-in genre/artist view to the previous list. */
    fun back() {
        when (_state.value.tab) {
            // No request is made here. The genre or artist list is kept and only the drilled-in
            // tracks are dropped, so isDrilledIn becomes false.
            Tab.Genres -> _state.value = _state.value.copy(
                scope = Scope.Popular, tracks = emptyList()
            )
            Tab.Artists -> _state.value = _state.value.copy(
                scope = Scope.Popular, tracks = emptyList()
            )
            else -> loadPopular()
        }
    }

    /** Whether the current view is a drilled-in genre or artist page. */
    val isDrilledIn: Boolean
        get() = _state.value.scope is Scope.Genre || _state.value.scope is Scope.Artist

    /** Called every keystroke. The search is debounced by 350 ms. */
    fun onQueryChange(q: String) {
        _state.value = _state.value.copy(query = q)
        // Cancelling the pending search means a keystroke within 350 ms of the previous one drops
        // that earlier request before it is sent, so only the last query in a burst reaches the
        // API.
        searchJob?.cancel()
        // An empty or whitespace-only query returns to popular tracks instead of searching.
        if (q.isBlank()) {
            loadPopular()
            return
        }
        searchJob = viewModelScope.launch {
            delay(350)
            // Loading and the query scope are set only after the delay, so typing does not show a
            // spinner on every keystroke.
            _state.value = _state.value.copy(loading = true, error = null, scope = Scope.Query(q))
            fetchTracks { api.search(q) }
        }
    }

    /** Runs [call] and puts the resulting tracks or an error message into the state. */
    private suspend fun fetchTracks(call: suspend () -> TrackList) {
        tracksJob?.cancel()
        tracksJob = currentCoroutineContext()[Job]
        try {
            val list = call()
            // The error is cleared on success so an earlier message does not linger.
            _state.value = _state.value.copy(loading = false, tracks = list.data, error = null)
        } catch (e: CancellationException) {
            // A cancelled fetch leaves the state to the search or fetch that replaced it.
            throw e
        } catch (e: Exception) {
            // On failure the previous tracks stay in the state next to the error message.
            _state.value = _state.value.copy(loading = false, error = friendlyError(e))
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** Network failures get an offline message, everything else a generic one. */
    private fun friendlyError(e: Exception): String = when (e) {
        is UnknownHostException,
        is ConnectException,
        is SocketTimeoutException -> "به اینترنت وصل نیستی. اتصالت را بررسی کن و دوباره تلاش کن."
        else -> "همین حالا نتوانستیم کاتالوگ را بگیریم. کمی بعد دوباره تلاش کن."
    }
}
