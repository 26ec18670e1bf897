/*
 * Removes the snapshot listener from its media controller when the Compose disposable effect that
 * registered it ends, so callbacks stop.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

internal class ListenerDisposable(
    private val controller: MediaController,
    private val listener: PlayerSnapshotListener,
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeListener(listener)
    }
}
