/*
 * Contract a player backend fulfils. Play replaces the current source, stop releases it, and
 * release tears the engine down. State, the paused flag and the track inventory are StateFlows for
 * the UI to observe, while positions and stats are polled with plain calls. Recording position,
 * absolute seek and tuning have default bodies, so an engine that skips them reports null,
 * declines seeks and ignores tuning.
 */
package app.dornetra.player

import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

/**
 * Play, pause, seek, live edge, stats, select tracks, and expose lifecycle events.
 */
interface PlayerEngine {
    /** Current lifecycle state, updated as the engine connects, buffers, renders, reconnects, or fails. */
    val state: StateFlow<PlaybackState>

    /** Open and start playing [source]; replaces whatever was playing. */
    fun play(source: MediaSource)

    /** Stop playback and release the current stream. */
    fun stop()

    /** Pause/resume state, published so the UI can subscribe. */
    val paused: StateFlow<Boolean>
    fun setPaused(paused: Boolean)

    /** Seek by a relative amount (negative goes back). */
    fun seekBy(offset: Duration)

    /** Jump back to the live edge. */
    fun seekToLive()

    /** Rewind window position relative to the live edge. */
    fun livePosition(): LivePosition

    /**
     * Absolute position/length of an on-demand recording (catch-up or VOD), or null while live.
     */
    fun recordingPosition(): RecordingPosition? = null

    /** Seek a recording to an absolute position; no-op on live. Returns whether a seek happened. */
    fun seekTo(position: Duration): Boolean = false

    /** Available audio/subtitle tracks. */
    val tracks: StateFlow<MediaTracks>
    /**
     * Takes an id from a MediaTrack in tracks.audio.
     */
    fun selectAudio(id: String)
    /**
     * Takes an id from tracks.text; unlike selectAudio, the parameter is nullable.
     */
    fun selectText(id: String?)

    /** Current inbound stream stats. */
    fun stats(): List<PlayerStat>

    /** Output volume, 0f–1f. */
    fun setVolume(volume: Float)

    /** Apply the session's playback tuning — audio sync, buffer, decoder. */
    fun tune(tuning: PlayerTuning) {}

    /** Tear down, freeing decoders/surfaces. */
    fun release()
}
