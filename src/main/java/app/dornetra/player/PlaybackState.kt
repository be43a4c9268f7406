/*
 * Sealed set of session states that PlayerEngine.state publishes. The two singletons carry no
 * data; the data classes carry the tracks landed on, the retry attempt, or the failure reason and
 * detail.
 */
package app.dornetra.player

/** Coarse lifecycle of a playback session. Bitrate is surfaced separately via [PlayerEngine.stats]. */
sealed interface PlaybackState {
    data object Idle : PlaybackState
    data object Buffering : PlaybackState

    /**
     * A stream is rendering. [video]/[audio] are the tracks playback actually landed on.
     * Null until tracks resolve.
     */
    data class Playing(val video: TrackInfo? = null, val audio: TrackInfo? = null) : PlaybackState

    /** Connection dropped/timed out and the engine is retrying. [attempt] is 1-based for UI. */
    data class Reconnecting(val attempt: Int) : PlaybackState

    /** Reconnect gave up (or the error was not retryable). */
    data class Failed(val reason: FailureReason, val detail: String) : PlaybackState
}
