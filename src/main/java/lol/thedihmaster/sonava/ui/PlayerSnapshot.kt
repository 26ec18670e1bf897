package lol.thedihmaster.sonava.ui

/**
 * Defaults describe an empty, paused player; repeat 0 equals Player.REPEAT_MODE_OFF.
 */
internal data class PlayerSnapshot(
    val hasItem: Boolean = false,
    val isPlaying: Boolean = false,
    val title: String? = null,
    val artist: String? = null,
    val artwork: String? = null,
    val shuffle: Boolean = false,
    val repeat: Int = 0,
    val hasNext: Boolean = false,
    val hasPrev: Boolean = false,
)
