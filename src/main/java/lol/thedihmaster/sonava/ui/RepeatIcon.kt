/*
 * Draws the repeat button as one refresh icon whose text description names the snapshot's repeat
 * mode and whose tint shows whether repeat is on.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.media3.common.Player

private class RepeatIcon(private val snap: PlayerSnapshot) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Any value other than one or all, including off, gets the no-repeat description.
        val description = when (snap.repeat) {
            Player.REPEAT_MODE_ONE -> "تکرار یک اثر"
            Player.REPEAT_MODE_ALL -> "تکرار همه"
            else -> "بدون تکرار"
        }
        // Only off is muted; one and all share the primary tint, so they differ only in
        // description.
        val tint = when {
            snap.repeat == Player.REPEAT_MODE_OFF -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> MaterialTheme.colorScheme.primary
        }
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = description,
            tint = tint,
        )
    }
}
