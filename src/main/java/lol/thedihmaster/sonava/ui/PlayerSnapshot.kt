package lol.thedihmaster.sonava.ui

import androidx.media3.common.Player

/**
 * Defaults describe an empty, paused player with repeat off.
 */
internal data class PlayerSnapshot(
    val hasItem: Boolean = false,
    val isPlaying: Boolean = false,
    val title: String? = null,
    val artist: String? = null,
    val artwork: String? = null,
    val shuffle: Boolean = false,
    val repeat: Int = Player.REPEAT_MODE_OFF,
    val hasNext: Boolean = false,
    val hasPrev: Boolean = false,
)
