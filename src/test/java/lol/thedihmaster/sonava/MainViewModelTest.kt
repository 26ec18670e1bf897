package lol.thedihmaster.sonava

import java.util.concurrent.TimeUnit
import lol.thedihmaster.sonava.data.ArtistSummary
import lol.thedihmaster.sonava.ui.MainViewModel
import lol.thedihmaster.sonava.ui.Tab
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule
    val api = TestApi(bindService = false)

    private val popular = "/api/app/tracks?limit=40&page=1"

    private fun MainViewModel.settled() = apply { TestApi.idleUntil { !state.value.loading } }

    private fun asked(path: String) = api.asked.count { it == path }

    private fun catalogue(): MainViewModel {
        api.json("/api/app/tracks", api.tracks(api.track(1, "A")))
        api.json("/api/app/genres", """{"data":[{"genre":"راک"}]}""")
        api.json("/api/app/artists", """{"data":[{"id":7,"name":"آرش","avatar_url":null,"url":null}]}""")
        return MainViewModel().settled()
    }

    @Test
    fun listsAreFetchedOnceAndPopularAgainOnlyWhenItWasReplaced() {
        val model = catalogue()
        model.selectTab(Tab.Browse)
        model.selectTab(Tab.Genres)
        model.settled().selectTab(Tab.Genres)
        assertEquals(1, asked("/api/app/genres"))
        model.openGenre("راک")
        assertTrue(model.settled().isDrilledIn)
        // Back on the Genres tab asks for nothing: it drops the genre's tracks for the grid.
        model.back()
        assertFalse(model.isDrilledIn)
        assertEquals(listOf(1, 0), listOf(asked(popular), model.state.value.tracks.size))
        model.selectTab(Tab.Browse)
        assertEquals(1, model.settled().state.value.tracks.size)
        assertEquals(2, asked(popular))
        model.back()
        assertEquals(3, model.settled().let { asked(popular) })
    }

    @Test
    fun aSlowerPopularAnswerDoesNotReplaceTheGenreOpenedMeanwhile() {
        api.routes["/api/app/tracks"] = {
            MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS).setBody(api.tracks(api.track(1, "A")))
        }
        api.json("/api/app/tracks?genre=راک&limit=60", api.tracks(api.track(2, "G")))
        val model = MainViewModel()
        model.openGenre("راک")
        val later = System.currentTimeMillis() + 600
        TestApi.idleUntil { System.currentTimeMillis() > later }
        assertEquals(listOf("G"), model.settled().state.value.tracks.map { it.title })
    }

    @Test
    fun anUnreachableServerIsOfflineAndAnyOtherFailureIsNot() {
        api.fail("/api/app/tracks")
        val model = MainViewModel().settled()
        assertEquals("همین حالا نتوانستیم کاتالوگ را بگیریم. کمی بعد دوباره تلاش کن.", model.state.value.error)
        api.server.shutdown()
        model.loadPopular()
        assertEquals("به اینترنت وصل نیستی. اتصالت را بررسی کن و دوباره تلاش کن.", model.settled().state.value.error)
    }

    @Test
    fun retryReloadsWhatTheTabAndScopeShow() {
        val model = catalogue()
        fun retried(): String {
            model.load()
            model.settled()
            return api.asked.last()
        }
        assertEquals(popular, retried())
        model.selectTab(Tab.Genres)
        assertEquals("/api/app/genres", model.settled().let { retried() })
        model.openGenre("راک")
        assertEquals("/api/app/tracks?genre=راک&limit=60", model.settled().let { retried() })
        model.back()
        model.selectTab(Tab.Artists)
        assertEquals("/api/app/artists?limit=60&page=1", model.settled().let { retried() })
        model.openArtist(ArtistSummary(7, "آرش", avatarUrl = null, url = null))
        assertEquals("/api/app/tracks?artist=7&limit=60", model.settled().let { retried() })
        model.back()
        model.selectTab(Tab.Search)
        model.onQueryChange("x")
        TestApi.idleUntil { "search" in api.asked.last() }
        assertEquals("/api/app/tracks?search=x&limit=40", model.settled().let { retried() })
    }
}
