package lol.thedihmaster.sonava

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import lol.thedihmaster.sonava.playback.PlaybackService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app API for tests: a MockWebServer, set as the app's API URL, that answers each path from
 * [routes] (404 for any other) and keeps every request in [requests]. With
 * [bindService], PlaybackService answers binds as on Android, so MediaControllers connect.
 */
class TestApi(private val bindService: Boolean = true) : ExternalResource() {
    val server = MockWebServer().apply { start() }
    val routes = ConcurrentHashMap<String, () -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    var service: ServiceController<PlaybackService>? = null

    /** The decoded path and query of each request, e.g. "/api/app/tracks?genre=پاپ&limit=60". */
    val asked: List<String> get() = requests.map(::decoded)

    private fun decoded(request: RecordedRequest) = java.net.URLDecoder.decode(request.path!!, "UTF-8")

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // A route may name the query too.
                return (routes[decoded(request)] ?: routes[request.requestUrl!!.encodedPath])?.invoke()
                    ?: MockResponse().setResponseCode(404)
            }
        }
        System.setProperty("sonava.api.url", server.url("/").toString())
        if (bindService) service = bindPlaybackService()
    }

    override fun after() {
        service?.destroy()
        server.shutdown()
    }

    fun json(path: String, body: String) {
        routes[path] = { MockResponse().setHeader("Content-Type", "application/json").setBody(body) }
    }

    fun fail(path: String) {
        routes[path] = { MockResponse().setResponseCode(500) }
    }

    fun bytes(path: String, body: ByteArray) {
        routes[path] = { MockResponse().setBody(Buffer().write(body)) }
    }

    /** A track whose audio, when it has any, is [WAV] served here. */
    fun track(id: Long, title: String, audio: Boolean = true, genre: String = "پاپ", artist: String = "هنرمند $id") =
        """{"id":$id,"title":"$title","genre":"$genre","artist":{"id":${id + 100},"name":"$artist","url":null},
        "duration_ms":1000,"license":{"id":"cc-by","label":null},"cover_url":null,"web_url":null,
        "audio_url":${if (audio) "\"${server.url("/$id.wav")}\"" else "null"}}""".also {
            if (audio) bytes("/$id.wav", WAV)
        }

    fun tracks(vararg t: String) = """{"data":[${t.joinToString(",")}],"pagination":{"page":1,"limit":40,"total":${t.size}}}"""

    companion object {
        /** Has PlaybackService answer binds as on Android, so MediaControllers and MediaBrowsers connect. */
        fun bindPlaybackService(): ServiceController<PlaybackService> {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val service = Robolectric.buildService(PlaybackService::class.java).create()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
            return service
        }

        /**
         * Thirty seconds of 8 kHz mono 16-bit PCM silence: Robolectric's audio plays it in about
         * 150 ms of its clock, long enough to see the player playing.
         */
        val WAV: ByteArray = java.nio.ByteBuffer.allocate(44 + 480_000).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + 480_000).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(480_000)
        }.array()

        /** Runs the main looper, with the clock moving, until [done] or 10 seconds have passed. */
        fun idleUntil(done: () -> Boolean) {
            val until = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < until) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
        }
    }
}
