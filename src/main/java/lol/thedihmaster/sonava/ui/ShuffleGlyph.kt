/*
 * Draws the shuffle control as a text arrow glyph in the title-large style instead of a vector
 * icon, coloured by the snapshot's shuffle flag.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ShuffleGlyph(private val snap: PlayerSnapshot) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Primary colour when shuffle is on, muted otherwise.
        val tint = when {
            snap.shuffle -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(
            text = "⇄",
            style = MaterialTheme.typography.titleLarge,
            color = tint,
        )
    }
}
