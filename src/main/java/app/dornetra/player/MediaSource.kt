/*
 * Describes one stream for PlayerEngine.play: its URL, a demux hint, the request user agent and
 * headers, plus live and start-offset options.
 */
package app.dornetra.player

import kotlin.time.Duration

/** A single stream to play. Kept provider-agnostic: just a URL. */
class MediaSource(
    val url: String,
    /** Demux hint; Auto lets the player probe. */
    val container: StreamContainer = StreamContainer.Auto,
    val userAgent: String = "Dornetra/0.1",
    val headers: Map<String, String> = emptyMap(),
    /** Whether the source is a live stream. */
    val isLive: Boolean = true,
    /** Language code (e.g. "eng") of the audio track to pre-select.
     *  Null leaves the stream's default. */
    val audioLanguage: String? = null,
    /** Start at this offset rather than the live edge. Null starts live. */
    val startAt: Duration? = null,
) {
    /**
     * Leaves out url and headers, so printed output carries neither the address nor any header
     * values.
     */
    override fun toString(): String = "MediaSource(container=$container, live=$isLive)"

    companion object
}
