package lol.thedihmaster.sonava

import android.app.Application
import android.content.ComponentName
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.runBlocking
import lol.thedihmaster.sonava.playback.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {
    @get:Rule
    val api = TestApi()

    private fun <T> await(future: ListenableFuture<T>): T {
        TestApi.idleUntil { future.isDone }
        return future.get()
    }

    private fun browser(): MediaBrowser {
        val app = ApplicationProvider.getApplicationContext<Application>()
        return await(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync())
    }

    private fun MediaBrowser.children(id: String) = await(getChildren(id, 0, 100, null))

    @Test
    fun aBrowserWalksFromTheRootThroughFoldersToPlayableTracks() {
        api.json("/api/app/genres", """{"data":[{"genre":"راک","track_count":1}]}""")
        api.json("/api/app/artists", """{"data":[{"id":7,"name":"آرش","avatar_url":null,"url":null}]}""")
        api.json("/api/app/tracks?genre=راک&limit=60", api.tracks(api.track(1, "A")))
        val browser = browser()
        assertEquals("root", await(browser.getLibraryRoot(null)).value!!.mediaId)
        fun ids(id: String) = browser.children(id).value!!.map { it.mediaId }
        assertEquals(listOf("popular", "genres", "artists"), ids("root"))
        assertEquals(listOf("genre:راک"), ids("genres"))
        assertEquals(listOf("artist:7|آرش"), ids("artists"))
        assertTrue(browser.children("genres").value!!.all { it.mediaMetadata.isBrowsable == true })
        val track = browser.children("genre:راک").value!!.single()
        assertEquals("track:1", track.mediaId)
        assertEquals(true, track.mediaMetadata.isPlayable)
        val item = await(browser.getItem("track:1"))
        assertEquals(LibraryResult.RESULT_SUCCESS, item.resultCode)
        assertEquals("A", item.value!!.mediaMetadata.title)
        assertEquals(SessionError.ERROR_BAD_VALUE, await(browser.getItem("track:2")).resultCode)
        browser.release()
    }

    @Test
    fun aFailingServerGivesAnErrorNotAnEmptyFolder() {
        api.fail("/api/app/tracks")
        val browser = browser()
        assertEquals(SessionError.ERROR_IO, browser.children("popular").resultCode)
        browser.release()
    }

    @Test
    fun childrenOfReadsTheArtistIdAndKnowsNoOtherParents() = runBlocking {
        api.json("/api/app/tracks?artist=7&limit=60", api.tracks(api.track(1, "A")))
        api.json("/api/app/tracks", api.tracks())
        val service = api.service!!.get()
        assertEquals(listOf("track:1"), service.childrenOf("artist:7|نام|با خط").map { it.mediaId })
        assertEquals(emptyList<Any>(), service.childrenOf("artist:x|نام"))
        assertEquals(emptyList<Any>(), service.childrenOf("album:1"))
        service.childrenOf("popular")
        assertEquals("/api/app/tracks?limit=50&page=1", api.asked.last())
    }
}
