package app.dornetra.player

import kotlin.time.Duration

/**
 * Where the playhead sits on the live edge. [rewindable] is how much history is buffered
 * behind the edge; [behind] how far the current position trails it (0 while following
 * live).
 */
data class LivePosition(
    val rewindable: Duration = Duration.ZERO,
    val behind: Duration = Duration.ZERO,
)
