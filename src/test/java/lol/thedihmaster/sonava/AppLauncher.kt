package lol.thedihmaster.sonava

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import lol.thedihmaster.sonava.ui.MainViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, against the API at sonava.api.url, and prints
 * the text of each node on the screen. Not a test (surefire's default run leaves it out): the
 * README's start command runs it with the API stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun launch() {
        // As Android would: the service answers the activity's bind, so its MediaController connects.
        val service = TestApi.bindPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = ViewModelProvider(activity)[MainViewModel::class.java].state
        // The loopers run until the first screen has loaded, or for 20 seconds at most.
        val until = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (state.value.loading && System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("── the screen of ${activity.javaClass.simpleName} ──")
        fun print(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.children.forEach(::print)
        }
        fun roots(view: View): List<ViewRootForTest> = when {
            view is ViewRootForTest -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Robolectric draws no frames, and Compose lays out in its draw: the host does it here.
        roots(activity.window.decorView).forEach {
            it.measureAndLayoutForTest()
            print(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        service.destroy()
    }
}
