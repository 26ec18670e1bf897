package lol.thedihmaster.sonava

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val api = TestApi().apply {
        json("/api/app/tracks", TestApi.tracks(TestApi.track(1, "آهنگ یک"), TestApi.track(2, "آهنگ دو", audio = false)))
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun launchShowsTabsAndPopularTracks() {
        compose.waitUntil(5000) { compose.onAllNodesWithText("آهنگ یک").fetchSemanticsNodes().isNotEmpty() }
        for (label in listOf("کاوش", "سبک\u200cها", "هنرمندان", "جست\u200cوجو", "حساب")) {
            compose.onNodeWithText(label).assertIsDisplayed()
        }
        compose.onNodeWithText("آهنگ دو").assertIsDisplayed()
    }
}
