/*
 * Helpers shared by the engine tests: waiting on a flow value and making media on the machine
 * with ffmpeg.
 */
package app.dornetra.player.mpv

import java.io.File
import java.nio.file.Files
import kotlin.test.fail

/** Polls [read] until [ok] holds, failing with the last value after [seconds]. */
internal fun <T> await(seconds: Double = 10.0, read: () -> T, ok: (T) -> Boolean): T {
    val deadline = System.nanoTime() + (seconds * 1e9).toLong()
    var last = read()
    while (!ok(last)) {
        if (System.nanoTime() > deadline) fail("timed out, last value: $last")
        Thread.sleep(20)
        last = read()
    }
    return last
}

/** Writes a clip with ffmpeg from lavfi sources; [args] go between the inputs and the file. */
internal fun ffmpeg(name: String, vararg args: String): File {
    val out = File(dir, name)
    val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args + out.path)
        .redirectErrorStream(true).start()
    val text = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "ffmpeg failed: $text" }
    return out
}

private val dir: File by lazy { Files.createTempDirectory("dornetra-test").toFile().apply { deleteOnExit() } }
