/*
 * Example caller: does the desktop app's part for one source. It installs a log sink, creates the
 * engine headless, in an AWT window or on the software renderer, plays the source, prints each
 * state and tracks change, and after a few seconds the stats rows and positions, then stops and
 * releases the engine.
 */
package app.dornetra.player.example

import app.dornetra.player.MediaSource
import app.dornetra.player.mpv.MpvLog
import app.dornetra.player.mpv.MpvPlayerEngine
import com.sun.jna.Memory
import com.sun.jna.Native
import java.awt.Frame
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val USAGE = "usage: PlayerExample <url or file> [headless|window|render] [recording]"

fun main(args: Array<String>) {
    val mode = args.getOrElse(1) { "headless" }
    if (args.isEmpty() || mode !in setOf("headless", "window", "render")) return println(USAGE)
    MpvLog.setSink { System.err.println("log: $it") }

    val engine = MpvPlayerEngine(headless = mode == "headless")
    val scope = CoroutineScope(Dispatchers.Default)
    scope.launch { engine.state.collect { println("state: $it") } }
    scope.launch { engine.tracks.collect { println("tracks: $it") } }

    // The window or the renderer comes before play, as the app gives the engine its output first.
    val frame = if (mode == "window") Frame("Dornetra example").apply { setSize(640, 360); isVisible = true } else null
    frame?.let { engine.attachWindow(Native.getComponentID(it)) }
    val renderer = if (mode == "render") engine.attachRenderer() else null
    // mpv may not be called from onFrame, so it only wakes the drawing loop below.
    val ready = Semaphore(0)
    renderer?.onFrame = { ready.release() }

    engine.play(MediaSource(args[0], isLive = args.getOrNull(2) != "recording"))

    val width = 640
    val height = 360
    val pixels = Memory(4L * width * height)
    var drawn = 0
    val until = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < until) {
        if (renderer == null) Thread.sleep(100)
        else if (ready.tryAcquire(100, TimeUnit.MILLISECONDS) && renderer.render(width, height, 4L * width, pixels, false)) drawn++
    }
    if (renderer != null) println("frames drawn: $drawn")

    engine.stats().forEach { println("stat: ${it.label} = ${it.value}") }
    println("live: ${engine.livePosition()}")
    println("recording: ${engine.recordingPosition()}")

    engine.stop()
    if (frame != null) engine.detachWindow()
    engine.release()
    frame?.dispose()
    scope.cancel()
}
