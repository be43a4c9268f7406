/*
 * Checks two rules that need no mpv: the delay ReconnectPolicy gives each reconnect attempt, and
 * how LiveLatency measures how far playback is behind live as it leaves, follows and resets.
 */
package app.dornetra.player

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class ReconnectRulesTest {
    @Test
    fun `backoff doubles up to its cap and gives up past the last attempt`() {
        val policy = ReconnectPolicy(maxAttempts = 5, initialDelay = 1.seconds, maxDelay = 5.seconds)
        // With a 1 s start and a 5 s cap, attempts 1 to 5 run 1, 2, 4, then 8 and 16 both clamped
        // to 5.
        assertEquals(listOf(1, 2, 4, 5, 5).map { it.seconds }, (1..5).map { policy.delayFor(it) })
        assertNull(policy.delayFor(0))
        assertNull(policy.delayFor(6))
        // The doubling stops at 2^20, so a late attempt cannot overflow.
        assertEquals(1_048_576.milliseconds, ReconnectPolicy(100, 1.milliseconds, Duration.INFINITE).delayFor(40))
    }

    @Test
    fun `live latency is zero at live, counts from the live baseline once left, and resets`() {
        val latency = LiveLatency()
        assertEquals(Duration.ZERO, latency.behind(2.seconds))
        latency.leaveLive()
        // The 2 s read while at live is the baseline, so 5 s is 3 s behind and 1 s, below it, is
        // zero rather than negative.
        assertEquals(3.seconds, latency.behind(5.seconds))
        assertEquals(Duration.ZERO, latency.behind(1.seconds))
        latency.followLive()
        assertEquals(Duration.ZERO, latency.behind(7.seconds))
        assertEquals(7.seconds, latency.delay)
        latency.reset()
        assertNull(latency.delay)
    }
}
