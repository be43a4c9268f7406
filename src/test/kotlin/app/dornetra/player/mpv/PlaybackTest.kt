package app.dornetra.player.mpv

import app.dornetra.player.MediaSource
import app.dornetra.player.PlaybackState
import app.dornetra.player.TrackInfo
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class PlaybackTest {
    private val engine = MpvPlayerEngine(headless = true)

    @AfterTest
    fun release() = engine.release()

    @Test
    fun `play goes buffering then playing with codecs and size`() {
        engine.play(MediaSource("av://lavfi:testsrc=duration=5:size=320x240", isLive = false))
        assertEquals(PlaybackState.Buffering, engine.state.value)
        val playing = await(read = { engine.state.value }) {
            it is PlaybackState.Playing && it.video?.width != null && it.video.height != null
        } as PlaybackState.Playing
        assertEquals(TrackInfo("rawvideo", 320, 240), playing.video)
    }
}
