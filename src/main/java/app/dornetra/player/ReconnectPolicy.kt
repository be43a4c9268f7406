/*
 * Doubles the wait from initialDelay on each attempt, capped at maxDelay, and returns null past
 * maxAttempts so retrying stops.
 */
package app.dornetra.player

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Exponential backoff for live streams that died. [maxAttempts] caps a dead source so the loop
 * ends in a real [PlaybackState.Failed]; [healthyAfter] is how long a resumed stream has to play
 * before the failure history is forgiven.
 */
class ReconnectPolicy(
    private val maxAttempts: Int = 8,
    private val initialDelay: Duration = 1.seconds,
    private val maxDelay: Duration = 15.seconds,
    val healthyAfter: Duration = 20.seconds,
) {
    /** Delay before 1-based [attempt], or null once the attempt budget is spent. */
    fun delayFor(attempt: Int): Duration? {
        if (attempt < 1 || attempt > maxAttempts) return null
        // Capping the shift at 20 keeps the result inside Int range.
        val multiplier = 1 shl (attempt - 1).coerceAtMost(20)
        // With the defaults, attempts 1 to 4 wait 1, 2, 4 and 8s; attempts 5 through 8 cap at 15s.
        return (initialDelay * multiplier).coerceAtMost(maxDelay)
    }
}
