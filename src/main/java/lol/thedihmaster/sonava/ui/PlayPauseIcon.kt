/*
 * Picks play/pause button content from one snapshot fixed at construction: the pause glyph while
 * playing, otherwise the standard play-arrow icon, all packaged as a composable lambda.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class PlayPauseIcon(private val snap: PlayerSnapshot) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        if (snap.isPlaying) {
            PauseGlyph()
        } else {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "پخش",
            )
        }
    }
}
