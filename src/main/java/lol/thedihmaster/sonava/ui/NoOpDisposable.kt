/*
 * Compose effect result that does nothing when disposed, needing no cleanup.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
