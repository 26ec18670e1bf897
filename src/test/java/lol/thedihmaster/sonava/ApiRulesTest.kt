package lol.thedihmaster.sonava

import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.runBlocking
import lol.thedihmaster.sonava.data.LoginRequest
import lol.thedihmaster.sonava.data.SonavaApi
import lol.thedihmaster.sonava.update.UpdateManager
import lol.thedihmaster.sonava.update.UpdateStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The JSON classes' rules, read through SonavaApi as the app reads them, and the update check. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    @get:Rule
    val api = TestApi(bindService = false)

    private val sonava by lazy { SonavaApi.create() }

    @Test
    fun absentFieldsReadTheirDefaults() = runBlocking {
        api.json("/api/app/tracks", """{"data":[{"id":1,"title":"A","genre":null,"artist":{"id":2,"name":"B"},
            "duration_ms":null,"license":{"id":"cc"},"audio_url":null,"cover_url":null,"web_url":null}]}""")
        val tracks = sonava.tracks()
        assertNull(tracks.pagination)
        val track = tracks.data.single()
        assertEquals(listOf(0L, 0L), listOf(track.plays, track.likes))
        assertFalse(track.license.redistributable)
        assertNull(track.artist.url)
        assertFalse(track.playable)
        api.json("/api/app/artists", """{"data":[{"id":1,"name":"B","avatar_url":null,"url":null}]}""")
        assertEquals(0, sonava.artists().data.single().trackCount)
        assertFalse(sonava.artists().data.single().verified)
        api.json("/api/app/genres", """{"data":[{"genre":"راک"}]}""")
        assertEquals(0, sonava.genres().data.single().trackCount)
        api.json("/api/app/me", """{"user":{"id":1,"name":"S","email":null,"role":null,"avatar_url":null}}""")
        assertFalse(sonava.me().user.verified)
        api.json("/api/app/version", """{"latestVersionCode":3,"latestVersionName":null,"apkUrl":"u","notesFa":null}""")
        assertEquals(0, sonava.appVersion().minSupportedVersionCode)
    }

    @Test
    fun missingRequiredFieldsFailTheParse() {
        fun fails(path: String, body: String, call: suspend SonavaApi.() -> Any) {
            api.json(path, body)
            assertThrows(JsonDataException::class.java) { runBlocking { sonava.call() } }
        }
        fails("/api/app/tracks", """{"pagination":null}""") { tracks() }
        fails("/api/app/tracks", """{"data":[{"id":1,"title":"A","genre":null,"artist":{"id":2,"name":null},
            "duration_ms":null,"license":{"id":"cc"},"audio_url":null,"cover_url":null,"web_url":null}]}""") { tracks() }
        fails("/api/app/artists", """{"data":[{"id":null,"name":"B","avatar_url":null,"url":null}]}""") { artists() }
        fails("/api/app/genres", """{"data":[{"genre":null}]}""") { genres() }
        fails("/api/app/version", """{"latestVersionCode":3,"latestVersionName":null,"notesFa":null}""") { appVersion() }
        fails("/api/app/auth/login", """{"user":{"id":1,"name":"S","email":null,"role":null,"avatar_url":null}}""") {
            login(LoginRequest("a", "b"))
        }
        fails("/api/app/me", "{}") { me() }
    }

    @Test
    fun theUpdateCheckComparesVersionCodesAndAFailedCheckIsUpToDate() = runBlocking {
        val own = UpdateManager.VERSION_CODE
        fun serve(latest: Int, min: Int) = api.json(
            "/api/app/version",
            """{"latestVersionCode":$latest,"minSupportedVersionCode":$min,"apkUrl":"u","latestVersionName":null,"notesFa":null}""",
        )
        serve(latest = own, min = own)
        assertEquals(UpdateStatus.UpToDate, UpdateManager.check())
        serve(latest = own + 1, min = own)
        assertTrue(UpdateManager.check() is UpdateStatus.Optional)
        serve(latest = own + 1, min = own + 1)
        assertTrue(UpdateManager.check() is UpdateStatus.Forced)
        api.fail("/api/app/version")
        assertEquals(UpdateStatus.UpToDate, UpdateManager.check())
    }
}
