/*
 * Helpers shared by the engine tests: waiting on a flow value, making media on the machine with
 * ffmpeg, serving it from a local HTTP server and reading back what reached mpv.
 */
package app.dornetra.player.mpv

import com.sun.jna.Pointer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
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
    val out = File(dir, name).apply { deleteOnExit() }
    val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args + out.path)
        .redirectErrorStream(true).start()
    val text = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "ffmpeg failed: $text" }
    return out
}

/** A 20 s H.264 + AAC transport stream of the test pattern, 320x240, a keyframe each second. */
internal val clip: File by lazy {
    ffmpeg(
        "clip.ts", "-f", "lavfi", "-i", "testsrc=duration=20:size=320x240:rate=25",
        "-f", "lavfi", "-i", "sine=duration=20", "-c:v", "libx264", "-g", "25", "-c:a", "aac",
    )
}

/** An HTTP server on 127.0.0.1 with one [handler] for every path; close with stop(0). */
internal fun serve(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use { handler(it) } }
        start()
    }

internal fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

/** Sends [body] whole with status 200. */
internal fun HttpExchange.reply(body: ByteArray) {
    sendResponseHeaders(200, body.size.toLong())
    responseBody.write(body)
}

/** Reads [name] from the engine's own mpv context, to see what the engine handed to mpv. */
internal fun MpvPlayerEngine.mpvProperty(name: String): String? {
    val ctx = MpvPlayerEngine::class.java.getDeclaredField("ctx").apply { isAccessible = true }.get(this) as Pointer
    val value = LibMpv.shared.mpv_get_property_string(ctx, name) ?: return null
    return value.getString(0).also { LibMpv.shared.mpv_free(value) }
}

private val dir: File by lazy { Files.createTempDirectory("dornetra-test").toFile().apply { deleteOnExit() } }
