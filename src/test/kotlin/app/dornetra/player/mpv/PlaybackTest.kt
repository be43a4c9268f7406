/*
 * Drives a headless mpv engine through the basics: states on play and on a replacing play, user
 * agent, headers and container hints reaching a server, start offsets, audio language, pause,
 * volume, tuning, stop and release. The shared engine retries after 100 ms and is released after
 * each test. Tests that need other settings make their own engines and release them themselves.
 */
package app.dornetra.player.mpv

import app.dornetra.player.BufferSize
import app.dornetra.player.DecoderMode
import app.dornetra.player.MediaSource
import app.dornetra.player.PlaybackState
import app.dornetra.player.PlayerTuning
import app.dornetra.player.ReconnectPolicy
import app.dornetra.player.StreamContainer
import app.dornetra.player.TrackInfo
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class PlaybackTest {
    private val engine = MpvPlayerEngine(headless = true, ReconnectPolicy(initialDelay = 100.milliseconds))

    @AfterTest
    fun release() = engine.release()

    /**
     * The cast cannot fail, since the wait ends only on a Playing that [ok] accepts.
     */
    private fun awaitPlaying(engine: MpvPlayerEngine = this.engine, ok: (PlaybackState.Playing) -> Boolean = { true }) =
        await(read = { engine.state.value }) { it is PlaybackState.Playing && ok(it) } as PlaybackState.Playing

    @Test
    fun `play goes buffering then playing with codecs and size, and a second play replaces it`() {
        engine.play(MediaSource(clip.path, isLive = false))
        // play publishes Buffering before it returns.
        assertEquals(PlaybackState.Buffering, engine.state.value)
        // Playing carries the video codec and size and the audio codec.
        awaitPlaying { it == PlaybackState.Playing(TrackInfo("h264", 320, 240), TrackInfo("aac")) }

        engine.play(MediaSource("av://lavfi:testsrc=duration=5:size=160x120", isLive = false))
        // The second play replaces the first; the lavfi test source has raw video and no audio, so
        // audio is null.
        awaitPlaying { it == PlaybackState.Playing(TrackInfo("rawvideo", 160, 120), null) }
    }

    @Test
    fun `user agent and headers reach the server, and the container hint opens a url without extension`() {
        val seen = ConcurrentHashMap<String, String>()
        val bytes = clip.readBytes()
        // Records the User-Agent and X-Token seen for each path.
        val server = serve { ex ->
            seen[ex.requestURI.path] = "${ex.requestHeaders.getFirst("User-Agent")} | ${ex.requestHeaders.getFirst("X-Token")}"
            when (ex.requestURI.path) {
                "/list" -> ex.reply("#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXTINF:20,\nseg.ts\n#EXT-X-ENDLIST\n".toByteArray())
                else -> ex.reply(bytes)
            }
        }
        try {
            // /stream has no extension, so the MpegTs hint is what lets it open; the comma in
            // "a,b" must reach the server whole.
            engine.play(MediaSource(server.url("/stream"), StreamContainer.MpegTs, "Tester/2", mapOf("X-Token" to "a,b")))
            awaitPlaying { it.video?.width == 320 }
            assertEquals("Tester/2 | a,b", seen["/stream"])

            engine.play(MediaSource(server.url("/list"), StreamContainer.Hls))
            // A request for /seg.ts shows the Hls hint made mpv read /list as a playlist.
            await(read = { seen.keys }) { "/seg.ts" in it }
            awaitPlaying { it.video?.width == 320 }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `startAt offsets a recording and is ignored live`() {
        engine.play(MediaSource(clip.path, isLive = false, startAt = 8.seconds))
        val at = await(read = { engine.recordingPosition() }) { it != null }!!.position
        // A recording starts at or after startAt.
        assertTrue(at >= 8.seconds, "recording starts at $at")

        val live = MpvPlayerEngine(headless = true)
        try {
            live.play(MediaSource(clip.path, isLive = true, startAt = 8.seconds))
            val at = await(read = { live.mpvProperty("time-pos")?.toDouble() }) { it != null }!!
            // The same offset is ignored live, so playback begins near the start, under 4 s.
            assertTrue(at < 4, "live starts at $at")
        } finally {
            live.release()
        }
    }

    @Test
    fun `audioLanguage pre-selects the track with that language`() {
        val file = ffmpeg(
            "two-languages.mkv", "-f", "lavfi", "-i", "testsrc=duration=5", "-f", "lavfi", "-i", "sine=duration=5",
            "-f", "lavfi", "-i", "sine=frequency=880:duration=5", "-map", "0:v", "-map", "1:a", "-map", "2:a",
            "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=deu", "-c:v", "mpeg4", "-c:a", "aac",
        )
        // The German track is second in the file, so selecting it proves the language was matched.
        engine.play(MediaSource(file.path, isLive = false, audioLanguage = "deu"))
        val audio = await(read = { engine.tracks.value.audio }) { tracks -> tracks.any { it.selected } }
        assertEquals(listOf("eng" to false, "deu" to true), audio.map { it.language to it.selected })
    }

    @Test
    fun `setPaused pauses and resumes, and paused follows mpv`() {
        engine.play(MediaSource(clip.path, isLive = false))
        awaitPlaying()
        engine.setPaused(true)
        await(read = { engine.paused.value }) { it }
        // paused follows mpv's pause property.
        assertEquals("yes", engine.mpvProperty("pause"))
        engine.setPaused(false)
        await(read = { engine.paused.value }) { !it }
    }

    @Test
    fun `volume set before start holds, and later values are clamped to 0 to 100`() {
        val rendered = MpvPlayerEngine()
        try {
            rendered.setVolume(0.4f)
            // The default engine is not headless, since attachRenderer would throw on a headless
            // one; 0.4 set before it must reach mpv as 40.
            rendered.attachRenderer()
            assertEquals(40.0, rendered.mpvProperty("volume")!!.toDouble())
            // Values are scaled by 100 and clamped: 1.3 gives 100, -0.5 gives 0.
            rendered.setVolume(1.3f)
            assertEquals(100.0, rendered.mpvProperty("volume")!!.toDouble())
            rendered.setVolume(-0.5f)
            assertEquals(0.0, rendered.mpvProperty("volume")!!.toDouble())
        } finally {
            rendered.release()
        }
    }

    @Test
    fun `tune sends the audio delay at once and decoder and buffer at the next load, but not a tile's caches`() {
        // 250 ms audio delay, software decoding and a large buffer.
        val large = PlayerTuning(250.milliseconds, DecoderMode.Software, BufferSize.Large)
        engine.play(MediaSource(clip.path, isLive = false))
        awaitPlaying()
        engine.tune(large)
        // The audio delay reaches mpv at once, in seconds: 250 ms is 0.25.
        assertEquals(0.25, engine.mpvProperty("audio-delay")!!.toDouble())
        // Decoder and readahead keep their current values, auto-safe and 20 s, until the next
        // load.
        assertEquals("auto-safe" to "20.000000", engine.mpvProperty("hwdec") to engine.mpvProperty("demuxer-readahead-secs"))
        engine.play(MediaSource(clip.path, isLive = false))
        // The next play applies them: hwdec no and 60 s readahead.
        assertEquals("no" to "60.000000", engine.mpvProperty("hwdec") to engine.mpvProperty("demuxer-readahead-secs"))

        val tile = MpvPlayerEngine(headless = true, compact = true)
        try {
            tile.tune(large)
            tile.play(MediaSource(clip.path, isLive = false))
            // A compact engine takes the decoder but keeps 10 s readahead whatever buffer size it
            // is given.
            assertEquals("no" to "10.000000", tile.mpvProperty("hwdec") to tile.mpvProperty("demuxer-readahead-secs"))
        } finally {
            tile.release()
        }
    }

    @Test
    fun `stop ends in idle without reconnect, and release tears mpv down once`() {
        val lines = mutableListOf<String>()
        MpvLog.setSink { synchronized(lines) { lines += it } }
        try {
            val live = MpvPlayerEngine(headless = true, ReconnectPolicy(initialDelay = 100.milliseconds))
            live.play(MediaSource(clip.path))
            awaitPlaying(live) { it.video?.width != null }
            // stop on a live source must end in Idle; with a 100 ms retry delay, a reconnect would
            // show within the 500 ms wait.
            live.stop()
            Thread.sleep(500)
            assertEquals(PlaybackState.Idle, live.state.value)

            live.play(MediaSource(clip.path))
            live.release()
            // The second release must do nothing; the state ends Idle.
            live.release()
            assertEquals(PlaybackState.Idle, live.state.value)
            // The engine's id is the second word of its "engine <id> created (headless)" line.
            val id = synchronized(lines) { lines.first { it.endsWith("created (headless)") } }.split(" ")[1]
            // mpv is torn down exactly once despite two releases.
            await(read = { synchronized(lines) { lines.count { it == "engine $id destroyed" } } }) { it == 1 }
            // Late calls on the released engine do nothing.
            live.play(MediaSource(clip.path))
            live.setPaused(true)
            live.setVolume(0.5f)
            live.seekBy((-5).seconds)
            live.attachWindow(1)
            live.detachWindow()
            live.stats()
            Thread.sleep(200)
            // None of the late calls makes a second teardown.
            assertEquals(1, synchronized(lines) { lines.count { it == "engine $id destroyed" } })

            val unstarted = MpvPlayerEngine()
            unstarted.release()
            unstarted.attachWindow(1)
            // An engine released before starting ignores attachWindow but still throws on
            // attachRenderer.
            assertFailsWith<IllegalStateException> { unstarted.attachRenderer() }
        } finally {
            MpvLog.setSink(null)
        }
    }
}
