package lol.thedihmaster.sonava

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import java.time.Duration
import lol.thedihmaster.sonava.TestApi.Companion.idleUntil
import lol.thedihmaster.sonava.update.UpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val api = TestApi()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Launches the app on popular tracks A (playable), B (no audio) and C (playable). */
    private fun launch(waitFor: String? = "A") {
        if (api.routes["/api/app/tracks"] == null) {
            api.json("/api/app/tracks", api.tracks(api.track(1, "A"), api.track(2, "B", audio = false), api.track(3, "C")))
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitFor?.let(::waitFor)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun tabCentres() = TABS.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.center }

    @Test
    fun launchShowsTheFiveTabsInABottomBar() {
        launch()
        assertEquals(1, tabCentres().map { it.y }.distinct().size)
    }

    @Config(qualifiers = "w840dp")
    @Test
    fun aWideWindowShowsTheTabsInARail() {
        launch()
        assertEquals(1, tabCentres().map { it.x }.distinct().size)
    }

    @Test
    fun browseShowsPopularTracksAndOnlyThoseWithAudioCanBePlayed() {
        launch()
        compose.onNodeWithText("A").assertIsEnabled()
        compose.onNodeWithText("B").assertIsNotEnabled()
    }

    @Test
    fun aFailingServerShowsTheErrorAndItsRetryLoadsTheList() {
        api.fail("/api/app/tracks")
        launch(waitFor = "تلاش مجدد")
        compose.onNodeWithText("همین حالا نتوانستیم کاتالوگ را بگیریم. کمی بعد دوباره تلاش کن.").assertExists()
        api.json("/api/app/tracks", api.tracks(api.track(1, "A")))
        compose.onNodeWithText("تلاش مجدد").performClick()
        waitFor("A")
    }

    /** Opens [facet] on [tab], expects its tracks to be asked for with [query], then goes back. */
    private fun drillIn(tab: String, facet: String, count: String, query: String) {
        api.json("/api/app/tracks?$query&limit=60", api.tracks(api.track(9, "Z")))
        launch()
        compose.onNodeWithText(tab).performClick()
        waitFor(count)
        compose.onNodeWithText(facet).performClick()
        waitFor("Z")
        compose.onNodeWithText(facet).assertExists()
        assertTrue(api.asked.contains("/api/app/tracks?$query&limit=60"))
        compose.onNodeWithContentDescription("برگشت").performClick()
        waitFor(count)
        compose.onNodeWithText("Z").assertDoesNotExist()
    }

    @Test
    fun genresShowTheirCountsAndOpenToTheirTracks() {
        api.json("/api/app/genres", """{"data":[{"genre":"راک","track_count":2},{"genre":"جاز"}]}""")
        drillIn("سبک\u200cها", "راک", "2 اثر", "genre=راک")
        compose.onNodeWithText("0 اثر").assertExists()
    }

    @Test
    fun artistsOpenToTheirTracksById() {
        api.json("/api/app/artists", """{"data":[{"id":7,"name":"آرش","track_count":3,"avatar_url":null,"url":null}]}""")
        drillIn("هنرمندان", "آرش", "3 اثر", "artist=7")
    }

    @Test
    fun searchAsksOnceAfterThePauseAndABlankQueryGoesBackToPopular() {
        api.json("/api/app/tracks?search=abc&limit=40", api.tracks(api.track(5, "S")))
        api.json("/api/app/tracks?search=none&limit=40", api.tracks())
        launch()
        compose.onNodeWithText("جست‌وجو").performClick()
        val field = compose.onNode(hasSetTextAction())
        for (key in listOf("a", "b", "c")) {
            field.performTextInput(key)
            idle(100)
        }
        assertTrue(api.asked.none { "search" in it })
        idle(400)
        waitFor("S")
        assertEquals(listOf("/api/app/tracks?search=abc&limit=40"), api.asked.filter { "search" in it })
        val popular = api.asked.count { it == "/api/app/tracks?limit=40&page=1" }
        field.performTextClearance()
        waitFor("A")
        assertEquals(popular + 1, api.asked.count { it == "/api/app/tracks?limit=40&page=1" })
        field.performTextInput("none")
        idle(400)
        waitFor("چیزی پیدا نشد.")
    }

    /** Taps track [title] once the controller has connected, and waits for the mini player. */
    private fun play(title: String): Player {
        launch()
        compose.waitUntil(5000) { activity.controller != null }
        compose.onNodeWithText(title).performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().size == 2 }
        return activity.controller!!
    }

    @Test
    fun tappingATrackQueuesThePlayableOnesFromItAndShowsTheMiniPlayer() {
        val player = play("C")
        assertEquals(listOf("track:1", "track:3"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        assertEquals(1, player.currentMediaItemIndex)
        compose.onNodeWithText("هنرمند 3").assertExists()
    }

    @Test
    fun thePlayerSheetControlsThePlayer() {
        launch()
        compose.waitUntil(5000) { activity.controller != null }
        val player = activity.controller!!
        // Repeating all from the start keeps the queue playing while the controls are tried.
        player.repeatMode = Player.REPEAT_MODE_ALL
        compose.onNodeWithText("A").performClick()
        val miniPlayer = hasClickAction() and (hasText("هنرمند 1") or hasText("هنرمند 3"))
        compose.waitUntil(5000) { compose.onAllNodes(miniPlayer).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(miniPlayer).performClick()
        waitFor("بستن")
        // The sheet opens half way on this small screen, so its buttons are pressed by their action.
        idleUntil { player.isPlaying }
        // The sheet's middle button: beside the others, with no description while it pauses.
        val playPause = compose.onNode(
            hasClickAction() and hasAnySibling(hasContentDescription("بعدی")) and !hasText("بستن") and
                (hasContentDescription("پخش/توقف") or !hasContentDescription("", substring = true)),
        )
        playPause.tap()
        compose.waitUntil(5000) { !player.playWhenReady }
        idle(200) // what the session sent before the pause arrives; paused, the player stays put
        val index = player.currentMediaItemIndex
        compose.onNodeWithContentDescription("بعدی").tap()
        compose.waitUntil(5000) { player.currentMediaItemIndex == 1 - index }
        playPause.tap()
        compose.waitUntil(5000) { player.playWhenReady }
        compose.onNodeWithContentDescription("درهم (خاموش)").tap()
        compose.waitUntil(5000) { player.shuffleModeEnabled }
        compose.onNodeWithContentDescription("درهم (روشن)").assertExists()
        for ((now, next) in listOf("تکرار همه" to Player.REPEAT_MODE_ONE, "تکرار همین اثر" to Player.REPEAT_MODE_OFF, "بدون تکرار" to Player.REPEAT_MODE_ALL)) {
            compose.onNodeWithContentDescription(now).tap()
            compose.waitUntil(5000) { player.repeatMode == next }
        }
    }

    /** Serves version 21 of the app (this is 20), with [sha256] for its file, and launches. */
    private fun offerUpdate(minSupported: Int, sha256: String = sha(APK)) {
        api.bytes("/sonava.apk", APK)
        api.json(
            "/api/app/version",
            """{"latestVersionCode":21,"latestVersionName":"2.1","minSupportedVersionCode":$minSupported,
            "apkUrl":"${api.server.url("/sonava.apk")}","notesFa":null,"sha256":"$sha256"}""",
        )
        launch()
        waitFor("بروزرسانی")
    }

    private fun installs(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    @Test
    fun aNewerVersionOffersLaterAndItsUpdateButtonStartsTheInstallerOnTheDownload() {
        offerUpdate(minSupported = 0)
        compose.onNodeWithText("بعداً").assertExists()
        compose.onNodeWithText("بروزرسانی").performClick()
        var started = emptyList<Intent>()
        idleUntil { installs().also { started = it }.isNotEmpty() }
        val uri = started.single().data!!
        assertEquals("content", uri.scheme)
        assertTrue(started.single().flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(APK.toList(), app.contentResolver.openInputStream(uri)!!.readBytes().toList())
    }

    @Test
    fun belowTheOldestSupportedVersionTheDialogCantBePutOff() {
        offerUpdate(minSupported = 21)
        compose.onNodeWithText("بعداً").assertDoesNotExist()
        // This build's version code, which the update check compares, is the manifest's.
        assertEquals(UpdateManager.VERSION_CODE.toLong(), app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
    }

    @Test
    fun aDownloadThatDoesNotMatchItsSha256StartsNothing() {
        offerUpdate(minSupported = 0, sha256 = "0".repeat(64))
        compose.onNodeWithText("بروزرسانی").performClick()
        idleUntil { "/sonava.apk" in api.asked }
        Thread.sleep(500)
        idle(100)
        assertEquals(emptyList<Intent>(), installs())
    }
}

private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

private val APK = "not really an APK".toByteArray()

private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private val TABS = listOf("کاوش", "سبک\u200cها", "هنرمندان", "جست\u200cوجو", "حساب")
