package lol.thedihmaster.sonava.ui.theme

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Staggered "rise in" entrance: each item fades in and settles upward a moment after
 * the previous one, by list [index]. The animated value is read in the graphicsLayer
 * scope, so alpha and offset are applied as layer properties.
 */
@Composable
fun Modifier.appearStaggered(
    index: Int,
    staggerMillis: Int = 45,
    durationMillis: Int = 260,
    offsetDp: Float = 10f,
): Modifier {
    // Starting false and flipping after the first composition gives the animation a target change.
    // Starting true would show the item at once without animating.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    // The delay grows with the index but is capped at 12 steps of stagger.
    val delay = index.coerceAtMost(12) * staggerMillis
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis, delayMillis = delay, easing = LinearOutSlowInEasing),
        label = "appear",
    )
    return graphicsLayer {
        alpha = progress
        // Converts dp to pixels. At progress 0.5, offset 10 and density 2, the item sits 10 px
        // below its resting place.
        translationY = (1f - progress) * offsetDp * density
    }
}
