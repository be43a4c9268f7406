/*
 * Exercises what the engine puts out, against real mpv: track lists and switching, stats rows,
 * embedding in AWT windows with picture shape, the software renderer's lifecycle, and the log sink
 * with its scrubbing. Every engine a test makes through engine() goes into one list and is
 * released afterwards. The log sink is cleared before that, so a sink set in one test does not
 * stay for the next.
 */
package app.dornetra.player.mpv

import app.dornetra.player.MediaSource
import app.dornetra.player.MediaTrack
import app.dornetra.player.PlaybackState
import com.sun.jna.Memory
import com.sun.jna.Native
import java.awt.Frame
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** Tracks, stats, window and renderer output, and the log sink. */
class OutputTest {
    private val engines = mutableListOf<MpvPlayerEngine>()

    /**
     * headless false is needed for attachRenderer and windows; true refuses a renderer.
     */
    private fun engine(headless: Boolean) = MpvPlayerEngine(headless).also { engines += it }

    @AfterTest
    fun release() {
        // Cleared before release so the throwing sink from the log test does not receive the
        // release lines.
        MpvLog.setSink(null)
        engines.forEach { it.release() }
    }

    private fun MpvPlayerEngine.awaitPlaying() = await(read = { state.value }) { it is PlaybackState.Playing }

    @Test
    fun `tracks list audio and subtitles, and selections switch them`() {
        // One subtitle cue from 0 to 9 s, muxed in as the file's own text track.
        val srt = File.createTempFile("subs", ".srt").apply {
            deleteOnExit()
            writeText("1\n00:00:00,000 --> 00:00:09,000\nHello\n")
        }
        // Video, a mono English audio titled Main, a stereo German audio with no title, and the
        // SRT titled Captions, all in one mkv.
        val file = ffmpeg(
            "tracks.mkv", "-f", "lavfi", "-i", "testsrc=duration=10:size=320x240:rate=25",
            "-f", "lavfi", "-i", "sine=duration=10", "-f", "lavfi", "-i", "sine=frequency=600:duration=10",
            "-i", srt.path, "-map", "0", "-map", "1", "-map", "2", "-map", "3",
            "-c:v", "libx264", "-c:a", "aac", "-ac:a:0", "1", "-ac:a:1", "2", "-c:s", "srt",
            "-metadata:s:a:0", "language=eng", "-metadata:s:a:0", "title=Main",
            "-metadata:s:a:1", "language=deu", "-metadata:s:s:0", "title=Captions",
        )
        val engine = engine(headless = true)
        engine.play(MediaSource(file.path, isLive = false))
        // Tracks fill in while mpv probes, so this waits until both audio and both text tracks are
        // listed and the first audio is selected.
        val first = await(read = { engine.tracks.value }) { it.audio.size == 2 && it.text.size == 2 && it.audio[0].selected }
        // Ids count from 1 per track kind; the untitled German track has a null title, and the
        // channel counts 1 and 2 follow the -ac flags.
        assertEquals(
            listOf(
                MediaTrack("1", "eng", "Main", "aac", 1, true),
                MediaTrack("2", "deu", null, "aac", 2, false),
            ), first.audio
        )
        // The second text track is the caption track that sub-create-cc-track adds for H.264.
        assertEquals(listOf("1" to "Captions", "2" to null), first.text.map { it.id to it.title })
        assertEquals(listOf("subrip", "eia_608"), first.text.map { it.codec })

        // Tracks are chosen by their id string and the change shows up only later, hence the
        // waits.
        engine.selectAudio("2")
        await(read = { engine.tracks.value.audio.map { it.selected } }) { it == listOf(false, true) }
        engine.selectText("1")
        await(read = { engine.tracks.value.text[0].selected }) { it }
        // null turns text off, leaving no text track selected.
        engine.selectText(null)
        await(read = { engine.tracks.value.text[0].selected }) { !it }
    }

    @Test
    fun `stats are empty before start and list the overlay rows while playing`() {
        // A windowed engine that has never played has no rows.
        assertEquals(emptyList(), engine(headless = false).stats())

        val engine = engine(headless = true)
        engine.play(MediaSource(clip.path, isLive = false))
        engine.awaitPlaying()
        // Rows appear while playing; "Buffer ahead" is waited for before the others are read.
        val stats = await(read = { engine.stats().associate { it.label to it.value } }) { "Buffer ahead" in it }
        assertEquals("320x240 @ 25.00 fps", stats["Resolution"])
        assertEquals("H.264", stats["Video"])
        assertEquals("Software", stats["Decoder"])
        // Codec, channel count and sample rate of the clip's mono sine audio, joined by middle
        // dots.
        assertEquals("AAC · 1 ch · 44100 Hz", stats["Audio"])
        // A local file plays with no dropped frames and no reconnects.
        assertEquals("0", stats["Dropped frames"])
        assertEquals("0", stats["Reconnects"])
        assertTrue(stats.getValue("Player").startsWith("mpv "))
        // The live rows are present even for a recording, and no row has a blank value.
        assertTrue(stats.keys.containsAll(listOf("Behind live", "Rewind buffer")))
        assertTrue(stats.values.none { it.isBlank() })
    }

    @Test
    fun `a window takes the video, moves to another window, lets go, and picture shape applies before and after start`() {
        // The frames are left to the JVM's exit: disposing them after mpv had drawn in them made
        // Xlib end the test JVM on a RENDER error under Xvfb.
        val frames = List(2) { Frame().apply { setSize(320, 240); isVisible = true } }
        val engine = engine(headless = false)
        // Set before any window or load; the values must still reach mpv once video starts.
        engine.setPictureShape(keepAspect = false, zoom = 0.5, aspect = "4:3")
        engine.attachWindow(Native.getComponentID(frames[0]))
        engine.play(MediaSource(clip.path, isLive = false))
        engine.awaitPlaying()
        assertEquals(Native.getComponentID(frames[0]).toString(), engine.mpvProperty("wid"))
        await(read = { engine.mpvProperty("vo-configured") }) { it == "yes" }
        // zoom 0.5 shows up as mpv's panscan and keepAspect false as keepaspect no.
        assertEquals(listOf("no", "0.500000"), listOf(engine.mpvProperty("keepaspect"), engine.mpvProperty("panscan")))
        assertEquals(4.0 / 3, engine.mpvProperty("video-aspect-override")!!.toDouble(), 0.001)

        // While playing, the new shape applies at once, without a reload.
        engine.setPictureShape(keepAspect = true, zoom = 0.0, aspect = null)
        assertEquals(listOf("yes", "0.000000"), listOf(engine.mpvProperty("keepaspect"), engine.mpvProperty("panscan")))
        // No override is the stream's own aspect (-1), not square pixels (0).
        assertEquals("-1.000000", engine.mpvProperty("video-aspect-override"))

        // Moving to the second frame hands mpv that frame's id and video is configured again.
        engine.attachWindow(Native.getComponentID(frames[1]))
        assertEquals(Native.getComponentID(frames[1]).toString(), engine.mpvProperty("wid"))
        await(read = { engine.mpvProperty("vo-configured") }) { it == "yes" }
        engine.detachWindow()
        // After detach the video output is no longer configured.
        assertNotEquals("yes", engine.mpvProperty("vo-configured"))
    }

    @Test
    fun `the renderer draws frames into the caller's buffer, is reused, refused after a start, and freed on release`() {
        // A headless engine refuses a renderer with IllegalStateException.
        assertFailsWith<IllegalStateException> { engine(headless = true).attachRenderer() }

        val engine = engine(headless = false)
        val renderer = engine.attachRenderer()
        // A second attachRenderer returns the same renderer.
        assertSame(renderer, engine.attachRenderer())
        val frames = AtomicInteger()
        renderer.onFrame = { frames.incrementAndGet() }
        engine.play(MediaSource("av://lavfi:testsrc=duration=10:size=320x240", isLive = false))
        engine.awaitPlaying()
        // onFrame only counts, and rendering waits until at least one frame has been announced.
        await(read = { frames.get() }) { it > 0 }

        // Four bytes per pixel and 320 × 4 bytes per row; zeroed first, so any non-zero byte shows
        // the renderer drew.
        val pixels = Memory(320L * 240 * 4).apply { clear() }
        assertTrue(renderer.render(320, 240, 320L * 4, pixels, force = true))
        assertTrue(pixels.getByteArray(0, 320 * 240 * 4).any { it != 0.toByte() })

        engine.release()
        // After release the same renderer draws nothing and returns false instead.
        assertFalse(renderer.render(320, 240, 320L * 4, pixels, force = true))
    }

    @Test
    fun `the log sink gets engine events and mpv warnings with secrets hidden, and a throwing sink breaks nothing`() {
        val lines = CopyOnWriteArrayList<String>()
        MpvLog.setSink { lines += it }
        // Every request fails with 404, so the load fails and mpv logs the address.
        val server = serve { it.sendResponseHeaders(404, -1) }
        try {
            val engine = engine(headless = true)
            // The address carries a user name, password and token that must never reach the sink.
            engine.play(MediaSource(server.url("/live/bob/pw123/7.ts?token=abc"), isLive = false))
            await(read = { engine.state.value }) { it is PlaybackState.Reconnecting || it is PlaybackState.Failed }
            // mpv's lines begin "mpv " and show the address as <url>.
            await(read = { lines.toList() }) { all -> all.any { it.startsWith("mpv ") && "<url>" in it } }
            assertTrue(lines.any { it.startsWith("engine ") && it.endsWith("created (headless)") })
            // The whole log is printed as the failure message if any secret part appears.
            assertTrue(lines.none { "bob" in it || "pw123" in it || "abc" in it }, lines.joinToString("\n"))
        } finally {
            server.stop(0)
        }

        assertEquals(
            listOf("GET <url> failed", "open /live/<hidden>", "login username=<hidden>&x=1&token=<hidden>"),
            listOf("GET http://h/a?b failed", "open /live/bob/pw/1.ts", "login username=bob&x=1&token=t").map(MpvLog::scrub),
        )

        // A sink that throws on every line; playback must still reach Playing.
        MpvLog.setSink { throw IllegalStateException("sink down") }
        val engine = engine(headless = true)
        engine.play(MediaSource(clip.path, isLive = false))
        engine.awaitPlaying()
    }
}
