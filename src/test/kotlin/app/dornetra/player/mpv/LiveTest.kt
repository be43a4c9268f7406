/*
 * Runs the real mpv engine headless against local HTTP servers and files. It covers live rewind
 * and the return to live, recording position and seeks, reconnect backoff and giving up, the
 * backoff reset after a healthy run, and format failures that are not retried. Every engine made
 * through engine() is kept in one list and released after each test. The shared scope that records
 * state histories is cancelled before that.
 */
package app.dornetra.player.mpv

import app.dornetra.player.FailureReason
import app.dornetra.player.MediaSource
import app.dornetra.player.PlaybackState
import app.dornetra.player.ReconnectPolicy
import java.io.File
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LiveTest {
    private val bytes = clip.readBytes()
    /** About one second of the clip, cut on a transport stream packet. */
    private val second = bytes.size / 20 / 188 * 188
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Filled by engine() so release() after each test reaches every engine a test made, even one
     * made late in the test.
     */
    private val engines = mutableListOf<MpvPlayerEngine>()

    private fun engine(policy: ReconnectPolicy = ReconnectPolicy()) =
        MpvPlayerEngine(headless = true, policy).also { engines += it }

    /** Every state [engine] publishes, with the time it was seen. */
    private fun states(engine: MpvPlayerEngine) = Collections.synchronizedList(mutableListOf<Pair<Long, PlaybackState>>()).also {
        // UNDISPATCHED starts collecting at once on the caller's thread, so the StateFlow's
        // current value, Idle, is recorded before the test calls play and the history misses no
        // early state.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { engine.state.collect { s -> it += System.nanoTime() to s } }
    }

    @AfterTest
    fun release() {
        // The state collectors stop before the engines go away.
        scope.cancel()
        engines.forEach { it.release() }
    }

    /**
     * Reads mpv's own playback time in seconds; `!!` fails the test if mpv has no position yet.
     */
    private fun time(engine: MpvPlayerEngine) = engine.mpvProperty("time-pos")!!.toDouble()

    @Test
    fun `live rewind moves within the cache, leaves live on pause and returns with seekToLive`() {
        // The clip in real time, as a live server sends it.
        val server = serve { ex ->
            ex.sendResponseHeaders(200, 0)
            // A fifth of a second of clip every 200 ms feeds the clip at about real time, so the
            // engine sees it as a live edge that keeps moving.
            for (at in bytes.indices step second / 5) {
                ex.responseBody.write(bytes, at, minOf(second / 5, bytes.size - at))
                ex.responseBody.flush()
                Thread.sleep(200)
            }
        }
        try {
            val engine = engine()
            engine.play(MediaSource(server.url("/live")))
            // Waits until the cache holds at least 4 s to rewind into; nothing has been seeked
            // yet, so playback is still at live.
            val live = await(read = { engine.livePosition() }) { it.rewindable >= 4.seconds }
            assertEquals(Duration.ZERO, live.behind)

            engine.seekBy((-2).seconds)
            val back = await(read = { engine.livePosition() }) { it.behind > Duration.ZERO }.behind
            // A 2 s step back may land on a nearby keyframe, hence the 1 to 3 s window.
            assertTrue(back in 1.seconds..3.seconds, "behind $back")
            val before = time(engine)
            // A step far past the cache must move back toward the oldest cached point without
            // going past it, so behind is at least the earlier value.
            engine.seekBy((-100).seconds)
            val oldest = await(read = { time(engine) }) { it < before - 0.5 }
            assertTrue(engine.livePosition().behind >= back, "clamped at ${oldest}s")

            engine.seekToLive()
            // After seekToLive the time must run more than 2 s beyond the oldest point reached,
            // showing the jump went forward, and behind reads zero again.
            await(read = { time(engine) }) { it > oldest + 2 }
            assertEquals(Duration.ZERO, engine.livePosition().behind)
            engine.setPaused(true)
            // While paused the live edge keeps moving, so behind grows past 1 s: pausing leaves
            // live.
            await(read = { engine.livePosition().behind }) { it >= 1.seconds }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a recording reports and seeks its position, live declines seekTo, and its end is final`() {
        // With a 100 ms retry delay, any reconnect after the recording ends would show within the
        // 500 ms wait below.
        val engine = engine(ReconnectPolicy(initialDelay = 100.milliseconds))
        engine.play(MediaSource(clip.path, isLive = false))
        val start = await(read = { engine.recordingPosition() }) { it != null }!!
        assertTrue(start.seekable && start.length!! in 19.seconds..21.seconds, "$start")
        // Converts the position to seconds and accepts from 0.5 s before the target to 1 s after
        // it, since playback keeps running after the seek; e.g. a 10 s target accepts 9.5 to 11.
        fun seekedTo(target: Double) = await(read = { engine.recordingPosition()!!.position.inWholeMilliseconds / 1000.0 }) {
            it in target - 0.5..target + 1.0
        }
        assertTrue(engine.seekTo(10.seconds))
        seekedTo(10.0)
        engine.seekBy((-5).seconds)
        seekedTo(5.0)
        // Clamped 1 s short of the end.
        assertTrue(engine.seekTo(1.hours))
        // For the 20 s clip this target is about 19 s.
        seekedTo(start.length!!.inWholeMilliseconds / 1000.0 - 1)
        await(read = { engine.state.value }) { it == PlaybackState.Idle }
        Thread.sleep(500)
        // Reaching the end of a recording settles in Idle and stays there, with no reconnect.
        assertEquals(PlaybackState.Idle, engine.state.value)

        val live = engine()
        live.play(MediaSource(clip.path))
        await(read = { live.state.value }) { it is PlaybackState.Playing }
        // seekTo on a live source returns false.
        assertFalse(live.seekTo(5.seconds))
    }

    /** Serves one second of the clip per request while [up] says so, else answers 500. */
    private fun dropping(up: (Int) -> Boolean): Pair<com.sun.net.httpserver.HttpServer, MutableList<Long>> {
        // Arrival times of every request, used to time each reload against the Reconnecting state
        // it follows.
        val requests = Collections.synchronizedList(mutableListOf<Long>())
        val server = serve { ex ->
            requests += System.nanoTime()
            // [up] gets the 1-based count of requests so far; when it says no, the answer is 500
            // with no body.
            if (!up(requests.size)) return@serve ex.sendResponseHeaders(500, -1)
            ex.sendResponseHeaders(200, 0)
            // One second of clip, after which serve closes the exchange, so each stream ends like
            // a dropped connection.
            ex.responseBody.write(bytes, 0, second)
        }
        return server to requests
    }

    @Test
    fun `a live stream that drops reconnects with backoff, plays again and gives up`() {
        val (server, requests) = dropping { true }
        try {
            // healthyAfter of one hour keeps the backoff from resetting, so the third drop exceeds
            // maxAttempts 2 and the engine fails.
            val engine = engine(ReconnectPolicy(maxAttempts = 2, initialDelay = 300.milliseconds, healthyAfter = 1.hours))
            val seen = states(engine)
            engine.play(MediaSource(server.url("/live")))
            await(seconds = 20.0, read = { engine.state.value }) { it is PlaybackState.Failed }
            // Each state by kind, repeats folded, Buffering left out.
            val kinds = synchronized(seen) { seen.map { it.second } }.filter { it != PlaybackState.Buffering }
                .map { if (it is PlaybackState.Reconnecting) "$it" else it::class.simpleName }
                .fold(listOf<String?>()) { out, k -> if (out.lastOrNull() == k) out else out + k }
            // Reconnecting is kept as its text so the attempt number stays in the list; each
            // reload plays before dropping again.
            assertEquals(listOf("Idle", "Playing", "Reconnecting(attempt=1)", "Playing", "Reconnecting(attempt=2)", "Playing", "Failed"), kinds)
            assertEquals(PlaybackState.Failed(FailureReason.Network, "stream ended"), engine.state.value)
            // Each reload waits the policy's delay after Reconnecting is published: 300 ms, then 600 ms.
            for ((attempt, wait) in listOf(1 to 300, 2 to 600)) {
                val at = synchronized(seen) { seen.first { it.second == PlaybackState.Reconnecting(attempt) }.first }
                // Request 0 is the first load, so index n is the nth reload; the nanosecond gap is
                // turned into milliseconds.
                val gap = (requests[attempt] - at) / 1_000_000
                // Up to 50 ms early and 400 ms late is allowed for scheduling and connection
                // setup.
                assertTrue(gap in wait - 50..wait + 400, "attempt $attempt reloaded after $gap ms")
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a run longer than healthyAfter resets the backoff, and a recording reconnects at its start offset`() {
        // The first request gets 500 and every later one plays one second, then drops.
        val (server, _) = dropping { it != 1 }
        try {
            // Each one-second run outlasts the 300 ms healthyAfter and resets the attempt count,
            // so Reconnecting(1) keeps coming back instead of Failed, even with maxAttempts 1.
            val live = engine(ReconnectPolicy(maxAttempts = 1, initialDelay = 100.milliseconds, healthyAfter = 300.milliseconds))
            val seen = states(live)
            live.play(MediaSource(server.url("/live")))
            await(seconds = 15.0, read = { synchronized(seen) { seen.count { it.second == PlaybackState.Reconnecting(1) } } }) { it >= 3 }
            assertTrue(synchronized(seen) { seen.none { it.second is PlaybackState.Failed } })
        } finally {
            server.stop(0)
        }

        // The file is missing on the first load and there on the reload, which still starts at startAt.
        val later = File(clip.parentFile, "later.ts").apply { delete(); deleteOnExit() }
        val recording = engine(ReconnectPolicy(initialDelay = 1.seconds))
        recording.play(MediaSource(later.path, isLive = false, startAt = 6.seconds))
        await(read = { recording.state.value }) { it == PlaybackState.Reconnecting(1) }
        // Copied during the 1 s retry delay, so the reload finds the file.
        clip.copyTo(later)
        val at = await(read = { recording.recordingPosition() }) { it != null }!!.position
        assertTrue(at >= 6.seconds, "resumed at $at")
    }

    @Test
    fun `a file that is no media fails as unsupported with mpv's text and is not retried`() {
        // Plain text only, which mpv cannot open as media.
        val text = File(clip.parentFile, "notes.txt").apply { writeText("no media here\n".repeat(50)); deleteOnExit() }
        val engine = engine(ReconnectPolicy(initialDelay = 100.milliseconds))
        engine.play(MediaSource(text.path))
        val failed = PlaybackState.Failed(FailureReason.UnsupportedFormat, "unrecognized file format")
        await(read = { engine.state.value }) { it is PlaybackState.Failed }
        assertEquals(failed, engine.state.value)
        Thread.sleep(500)
        // Still the same Failed after 500 ms with a 100 ms retry delay, so this reason is not
        // retried.
        assertEquals(failed, engine.state.value)
    }
}
