package app.dornetra.player

import kotlin.time.Duration

/**
 * Absolute playback position within an on-demand recording — catch-up and VOD — as media content
 * time. [length] is null while unknown; [seekable] mirrors whether the backend accepts a seek.
 */
data class RecordingPosition(
    val position: Duration,
    val length: Duration?,
    val seekable: Boolean,
)
