/*
 * Rebuilds the shared Compose snapshot state whenever the controller reports any batch of player
 * events.
 */
package lol.thedihmaster.sonava.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class PlayerSnapshotListener(
    private val controller: MediaController,
    private val snap: MutableState<PlayerSnapshot>,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // Reads from the stored controller, not the callback's player argument.
        snap.syncPlayerSnapshot(controller = controller)
    }
}
