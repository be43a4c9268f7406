/*
 * Turns raw stream positions into a reported live delay. While at live, each behind call stores
 * the position as the baseline and reports zero. After leaveLive, it reports how far the position
 * has moved past that baseline, clamped at zero.
 */
package app.dornetra.player

import kotlin.time.Duration

/**
 * Live-delay baseline.
 *
 * While the viewer is following the live edge, the current stream position is taken as zero delay;
 * once they leave live, the delay is how much that position has since advanced.
 */
class LiveLatency {
    private var baseline: Duration? = null
    private var atLive = true

    /** Stream position last recorded at the live edge, or null before any. */
    val delay: Duration? get() = baseline

    fun followLive() { atLive = true }
    fun leaveLive() { atLive = false }

    /** The delay to report: zero when following live, otherwise the stream's advance since going live. */
    fun behind(raw: Duration): Duration {
        if (atLive) {
            baseline = raw
            return Duration.ZERO
        }
        // With no recorded baseline, the raw position itself becomes the delay; for example, 12s
        // raw reports 12s.
        val base = baseline ?: Duration.ZERO
        val diff = raw - base
        // Clamp rather than go negative.
        return if (diff.isNegative()) Duration.ZERO else diff
    }

    /** New stream: presume live until the viewer leaves it. */
    fun reset() {
        baseline = null
        atLive = true
    }
}
