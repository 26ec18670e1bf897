package lol.thedihmaster.sonava

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import lol.thedihmaster.sonava.playback.PlaybackService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app API for tests: a MockWebServer, set as the app's API URL, that answers each path from
 * [routes] (404 for any other) and keeps every request in [requests]. Like Android, it also has
 * PlaybackService answer binds, so MediaControllers and MediaBrowsers connect.
 */
class TestApi : ExternalResource() {
    lateinit var service: ServiceController<PlaybackService>
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes[request.requestUrl!!.encodedPath]?.invoke(request)
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty("sonava.api.url", server.url("/").toString())
        val app = ApplicationProvider.getApplicationContext<Application>()
        service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    override fun after() {
        service.destroy()
        server.shutdown()
    }

    fun json(path: String, body: String) {
        routes[path] = { MockResponse().setHeader("Content-Type", "application/json").setBody(body) }
    }

    fun fail(path: String) {
        routes[path] = { MockResponse().setResponseCode(500) }
    }

    /** The paths and queries asked for, e.g. "/api/app/tracks?search=x&limit=40". */
    fun asked(): List<String> = requests.map { it.path!! }

    companion object {
        fun track(id: Long, title: String, artist: String = "هنرمند", audio: Boolean = true, genre: String = "پاپ") =
            """{"id":$id,"title":"$title","genre":"$genre","artist":{"id":${id + 100},"name":"$artist","url":null},
            "duration_ms":1000,"license":{"id":"cc-by","label":null},
            "audio_url":${if (audio) "\"http://127.0.0.1:1/$id.wav\"" else "null"},"cover_url":null,"web_url":null}"""

        fun tracks(vararg t: String) = """{"data":[${t.joinToString(",")}],"pagination":{"page":1,"limit":40,"total":${t.size}}}"""
    }
}
