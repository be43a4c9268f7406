package app.dornetra.player

import kotlin.time.Duration

/** Playback tuning applied to each new session. */
data class PlayerTuning(
    val audioDelay: Duration = Duration.ZERO,
    val decoder: DecoderMode = DecoderMode.Auto,
    val buffer: BufferSize = BufferSize.Normal,
)
