/*
 * Wraps one libmpv context as a PlayerEngine: the constructor sets startup options, and mpv starts
 * at once when headless, on the first attachWindow, or through attachRenderer, after which start
 * observes properties and launches the event thread. play records the source and loads it once mpv
 * runs. The event loop turns mpv events into the state, pause and track flows, and turns
 * end-of-file events into either a final state or a reload of the same source scheduled on a
 * single reconnect thread. Property reads and writes, options and commands all go through
 * lock-guarded helpers that do nothing after destroy, which runs from the shutdown event after
 * release sends quit, or directly from release if mpv never started. Seeking and live position are
 * computed from time-pos and the buffered ranges parsed out of demuxer-cache-state.
 */
package app.dornetra.player.mpv

import app.dornetra.player.BufferSize
import app.dornetra.player.DecoderMode
import app.dornetra.player.FailureReason
import app.dornetra.player.LiveLatency
import app.dornetra.player.LivePosition
import app.dornetra.player.MediaSource
import app.dornetra.player.MediaTrack
import app.dornetra.player.MediaTracks
import app.dornetra.player.PlaybackState
import app.dornetra.player.PlayerEngine
import app.dornetra.player.PlayerStat
import app.dornetra.player.PlayerTuning
import app.dornetra.player.ReconnectPolicy
import app.dornetra.player.RecordingPosition
import app.dornetra.player.StreamContainer
import app.dornetra.player.TrackInfo

import com.sun.jna.Pointer

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [PlayerEngine] backed by libmpv (loaded via JNA).
 *
 * When a live stream ends or a stream fails with an error, it is reopened from the
 * source URL with the backoff of [reconnect]; a recording resumes at the position
 * it had reached.
 *
 * Every mpv call that touches the context goes through [lock], because the
 * reconnect worker, the mpv event thread and callers can all reach here at once.
 * The `destroyed` flag stops a late call from touching a destroyed context.
 */
class MpvPlayerEngine(
    private val headless: Boolean = false,
    private val reconnect: ReconnectPolicy = ReconnectPolicy(),
    /** Tile variant: small demuxer caches and no buffer tuning. */
    private val compact: Boolean = false,
) : PlayerEngine {

    private val mpv = LibMpv.shared
    /**
     * Created eagerly, so the options set in init land on this context before mpv_initialize runs;
     * a null result aborts construction with an IllegalStateException.
     */
    private val ctx: Pointer = checkNotNull(mpv.mpv_create()) { "mpv_create failed" }
    /**
     * Guards each context call made by the helpers below together with their destroyed check, so
     * destroy cannot run between that check and the call.
     */
    private val lock = Any()

    /**
     * Set only inside destroy while holding lock; volatile so the polling loop in detachWindow
     * sees it without taking the lock.
     */
    @Volatile
    private var destroyed = false

    /** Only for correlating log lines. */
    private val id = ids.incrementAndGet()

    /**
     * Written by callers (play, stop, release), by the event thread and by the reconnect worker;
     * consumers only get the read-only view.
     */
    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /**
     * A single daemon thread, so queued reloads run one after another and never keep the JVM
     * alive; release shuts it down.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "mpv-reconnect").apply { isDaemon = true }
    }
    /**
     * The most recently scheduled reload; play, stop and release cancel it with cancel(false), so
     * a reload that is already running is not interrupted.
     */
    private var pendingReconnect: ScheduledFuture<*>? = null

    /** True once mpv is initialized and the event loop runs. */
    @Volatile
    private var initialized = false

    /** Set by the render-API path; replaces the `wid` window attachment. */
    @Volatile
    private var renderer: MpvRenderer? = null

    /**
     * Set once by release; makes a second release a no-op and makes a queued reload or a later
     * attachWindow do nothing.
     */
    @Volatile
    private var released = false

    /**
     * The source being played, or null after stop or release. The reconnect task compares it by
     * identity to skip a reload once the source has changed.
     */
    @Volatile
    private var current: MediaSource? = null

    /**
     * Consecutive reconnects fed to the backoff. Zero means the next load is a fresh play, so load
     * uses startAt instead of the saved filePosition.
     */
    private var attempt = 0

    /** Reconnects since the last [play]; surfaced in the stats overlay. */
    private var reconnects = 0

    /**
     * Tracks whether playback follows the live edge or has been shifted behind it; reset on play
     * and on every reconnect.
     */
    private val latency = LiveLatency()
    /**
     * Mirrors mpv's observed pause property; updated only from onProperty.
     */
    private val _paused = MutableStateFlow(false)
    override val paused: StateFlow<Boolean> = _paused.asStateFlow()

    /**
     * Replaced as a whole by refreshTracks, never edited in place.
     */
    private val _tracks = MutableStateFlow(MediaTracks())
    override val tracks: StateFlow<MediaTracks> = _tracks.asStateFlow()

    /** When playback last became "live" - used to decide whether to reset backoff. */
    private var playingSince: Long = 0

    /**
     * Codec and size values from observed property changes; onPlaying combines them into the
     * Playing state.
     */
    private var videoCodec: String? = null
    private var audioCodec: String? = null
    private var width: Int? = null
    private var height: Int? = null
    /**
     * Kept in 0..1; mpv receives it as a 0..100 integer.
     */
    private var volume = 1f

    /**
     * The latest tuning. applyTuning pushes all of it on every load, while tune pushes only the
     * audio delay at once.
     */
    @Volatile
    private var tuning = PlayerTuning()

    /** Where we got to in the current recording, kept for reconnect resume. */
    @Volatile
    private var filePosition: Duration? = null

    /**
     * Options set here take effect at mpv_initialize; once mpv runs, changes have to go through
     * property instead.
     */
    init {
        opt("idle", "yes")
        opt("keep-open", "no")
        opt("hwdec", "auto-safe")
        opt("cache", "yes")
        // Small and forward-only in tiles.
        opt("demuxer-max-bytes", if (compact) "16MiB" else "48MiB")
        opt("demuxer-readahead-secs", if (compact) "10" else "20")
        // A zero back buffer keeps nothing behind the playhead in tiles, which limits how far
        // seekBy can rewind there.
        opt("demuxer-max-back-bytes", if (compact) "0" else "128MiB")
        opt("demuxer-seekable-cache", "yes")
        // Lets seeks be tried even on streams that do not report themselves seekable; seekBy and
        // seekTo still clamp their targets.
        opt("force-seekable", "yes")
        // Captions embedded in the video stream are exposed as "CC" subtitle
        // tracks; none is shown until one is selected.
        opt("sub-create-cc-track", "yes")
        opt("sub-auto", "no")
        // Together with sub-auto=no this starts with subtitles off; selectText(null) later writes
        // the same value.
        opt("sid", "no")
        // Seconds mpv waits on a stalled network read.
        opt("network-timeout", "15")
        opt("input-default-bindings", "no")
        opt("input-vo-keyboard", "no")
        opt("osc", "no")
        opt("terminal", "no")
        opt("msg-level", "all=no")
        opt("title", "Dornetra")

        // Route mpv's warnings into our own log.
        mpv.mpv_request_log_messages(ctx, "warn")
        // The suffixes mark tile and headless engines in the log.
        MpvLog.log("engine $id created${if (compact) " (tile)" else ""}${if (headless) " (headless)" else ""}")

        // Headless engines have no window to wait for, so they start here; all others start in
        // attachWindow or attachRenderer.
        if (headless) {
            // Pure data engine: no window, no output.
            opt("vo", "null")
            opt("ao", "null")
            start()
        }
    }

    /**
     * Attach the engine to a native window; starts mpv on the first call and
     * moves the video to the new window on later ones.
     */
    fun attachWindow(windowId: Long) {
        // A zero handle is ignored, as is any call after release.
        if (released || windowId == 0L) return
        // Once mpv runs, options no longer apply, so the window is switched through runtime
        // properties and video is turned back on, undoing the vid=no set by detachWindow.
        if (initialized) {
            // Already running: point mpv at the new window and re-enable video.
            MpvLog.log("engine $id moves to a new window")
            property("wid", windowId.toString())
            property("vid", "auto")
            return
        }
        MpvLog.log("engine $id attaches to its window")
        // On the first attach wid has to be an option, because start calls mpv_initialize right
        // after.
        opt("wid", windowId.toString())
        start()
    }

    /** Detach from the current window before it is destroyed. */
    fun detachWindow(wait: Duration = 1.seconds) {
        // Nothing to detach before start, or on the render-API path, which never uses wid.
        if (!initialized || renderer != null) return
        MpvLog.log("engine $id detaches from its window")
        // Turn video off, then wait (bounded) until mpv has released its video output.
        if (!released) property("vid", "no")
        // With the default 1 s wait, vo-configured is polled every 10 ms, about 100 times at most;
        // the loop exits early when mpv no longer reports a configured output, the property is
        // missing, or the context is destroyed.
        val deadline = System.currentTimeMillis() + wait.inWholeMilliseconds
        while (!destroyed && string("vo-configured") == "yes" && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
    }

    /**
     * Switch to the render-API output path ([MpvRenderer]): video is drawn through
     * the renderer instead of into a native `wid` window. Must be called before
     * the engine has started.
     */
    fun attachRenderer(): MpvRenderer {
        // Repeated calls return the same renderer.
        renderer?.let { return it }
        // Fails once a window or headless start has already initialized mpv.
        check(!initialized) { "mpv already draws into a window" }
        // A released engine's context is gone, and mpv_initialize below would touch it.
        check(!released) { "engine released" }
        opt("vo", "libmpv")
        opt("hwdec", "auto-copy-safe")
        // mpv is initialized here, before the renderer is created on the context; because renderer
        // is then set, start skips its own initialize.
        if (mpv.mpv_initialize(ctx) < 0) error("mpv_initialize failed")
        val r = MpvRenderer(mpv, ctx)
        renderer = r
        start()
        return r
    }

    /**
     * Runs wholly under lock, so no other context call can interleave with initialization and
     * property observation.
     */
    private fun start() = synchronized(lock) {
        if (destroyed) return@synchronized
        // The render-API path has already initialized mpv in attachRenderer.
        if (renderer == null && mpv.mpv_initialize(ctx) < 0) error("mpv_initialize failed")
        mpv.mpv_observe_property(ctx, 1, "paused-for-cache", LibMpv.FORMAT_FLAG)
        mpv.mpv_observe_property(ctx, 2, "video-format", LibMpv.FORMAT_STRING)
        mpv.mpv_observe_property(ctx, 3, "audio-codec-name", LibMpv.FORMAT_STRING)
        mpv.mpv_observe_property(ctx, 4, "width", LibMpv.FORMAT_INT64)
        mpv.mpv_observe_property(ctx, 5, "height", LibMpv.FORMAT_INT64)
        mpv.mpv_observe_property(ctx, 6, "pause", LibMpv.FORMAT_FLAG)
        // FORMAT_NONE sends only a change notice without a value, so the handler re-reads the list
        // through refreshTracks.
        mpv.mpv_observe_property(ctx, 7, "track-list", LibMpv.FORMAT_NONE)
        mpv.mpv_observe_property(ctx, 8, "aid", LibMpv.FORMAT_NONE)
        mpv.mpv_observe_property(ctx, 9, "sid", LibMpv.FORMAT_NONE)

        // Set before the event thread starts and before the pending load, so the property calls
        // made by that load actually reach mpv.
        initialized = true
        Thread(::eventLoop, "mpv-events").apply { isDaemon = true }.start()

        // Load a source that arrived before mpv was started.
        current?.let { load(it) }
    }

    override fun setVolume(value: Float) {
        // Clamped, e.g. 1.3 becomes 1.0 and is sent as 100; before start it is set as an option.
        volume = value.coerceIn(0f, 1f)
        val percent = (volume * 100).toInt().toString()
        if (initialized) property("volume", percent) else opt("volume", percent)
    }

    override fun tune(tuning: PlayerTuning) {
        // Decoder and buffer changes wait for the next load, where applyTuning sends them; only an
        // audio delay change is pushed right away.
        val previous = this.tuning
        this.tuning = tuning
        if (!initialized) return
        if (tuning.audioDelay != previous.audioDelay) {
            property("audio-delay", tuning.audioDelay.seconds())
        }
    }

    /** Push every tuning property, for loads and restarts. */
    private fun applyTuning() {
        // Read once, so a concurrent tune cannot mix two tunings within one pass.
        val t = tuning
        // Reapplied on every load.
        property("audio-delay", t.audioDelay.seconds())

        // With a renderer attached, the copy-back decoder variants are used.
        val hwdec = when (t.decoder) {
            // Example: Auto with a renderer gives auto-copy-safe, the same value attachRenderer
            // set as its option.
            DecoderMode.Auto -> if (renderer != null) "auto-copy-safe" else "auto-safe"
            DecoderMode.Hardware -> if (renderer != null) "auto-copy" else "auto"
            DecoderMode.Software -> "no"
        }
        property("hwdec", hwdec)

        // Tiles keep the cache sizes set in init.
        if (compact) return

        // Example: Large sends a 60 s readahead, a 160MiB byte cap and a 4 s cache-pause-wait.
        val (readahead, maxBytes, wait) = when (t.buffer) {
            BufferSize.Small -> Triple("6", "32MiB", "0.5")
            BufferSize.Normal -> Triple("20", "48MiB", "1")
            BufferSize.Large -> Triple("60", "160MiB", "4")
        }
        property("demuxer-readahead-secs", readahead)
        property("demuxer-max-bytes", maxBytes)
        // How many seconds mpv buffers after a stall before resuming playback.
        property("cache-pause-wait", wait)
    }

    /** Formats a duration as seconds with millisecond precision, for mpv. */
    private fun Duration.seconds(): String =
        String.format(Locale.ROOT, "%.3f", inWholeMilliseconds / 1000.0)

    /**
     * Resets every per-source value before loading, so a backoff step, reconnect count, resume
     * position or live delay from the previous source cannot carry over.
     */
    override fun play(source: MediaSource) {
        // A reload still queued for the old source is cancelled; if it has already fired, its
        // identity check on current skips it.
        pendingReconnect?.cancel(false)
        current = source
        attempt = 0
        reconnects = 0
        playingSince = 0
        // The resume position belongs to the previous source.
        filePosition = null
        latency.reset()
        // Stays Buffering until the event loop reports a loaded file or restarted playback.
        _state.value = PlaybackState.Buffering
        // Before start, start() loads current by itself.
        if (initialized) {
            // A new source always starts unpaused.
            setPaused(false)
            load(source)
        }
    }

    override fun setPaused(paused: Boolean) {
        if (!initialized) return
        // Pausing leaves the live edge, so the latency tracker starts counting a delay.
        if (paused) latency.leaveLive()
        property("pause", if (paused) "yes" else "no")
    }

    /**
     * Recordings seek by position through seekTo; live streams can only move within the buffered
     * range.
     */
    override fun seekBy(offset: Duration) {
        val source = current
        // Recorded programmes seek in their own timebase.
        if (source != null && !source.isLive) {
            val pos = recordingPosition()
            // Clamped at zero, e.g. at 5 s an offset of -10 s seeks to 0.
            if (pos != null) seekTo((pos.position + offset).coerceAtLeast(Duration.ZERO))
            return
        }
        // Without a playhead or a buffered range there is nothing to seek in, and the call does
        // nothing.
        val position = number("time-pos") ?: return
        val (start, end) = cacheRange(position) ?: return
        // Stay behind the newest data by the current delay (1.5 s without one).
        val delay = latency.delay?.let { it.inWholeMilliseconds / 1000.0 } ?: 1.5
        val newest = end - delay
        // Example: buffer 100..160 s, position 150, delay 1.5, offset +30 gives newest 158.5 and a
        // target of 180 clamped to 158.5, which is within 1 s of newest, so live is followed
        // again. The target stays at least 0.5 s after the buffer start, and maxOf stops coerceIn
        // from throwing when newest lies before start + 0.5.
        val target = (position + offset.inWholeMilliseconds / 1000.0).coerceIn(start + 0.5, maxOf(start + 0.5, newest))
        // Reaching back out to the edge counts as following it again.
        if (target >= newest - 1.0) latency.followLive() else latency.leaveLive()
        // An exact seek lands on the computed time rather than on the nearest keyframe.
        command("seek", String.format(Locale.ROOT, "%.3f", target), "absolute+exact")
    }

    /** Jump back to the live edge (discarding any time-shift delay). */
    override fun seekToLive() {
        val position = number("time-pos") ?: return
        val (start, end) = cacheRange(position) ?: return
        latency.followLive()
        // Seeks 1.5 s before the end of the buffer but never before its start, e.g. 100..160 gives
        // 158.5, then unpauses.
        command("seek", String.format(Locale.ROOT, "%.3f", maxOf(start, end - 1.5)), "absolute")
        setPaused(false)
    }

    /**
     * Each call also stores time-pos in filePosition, so polling this, which seekBy and seekTo do
     * too, keeps the reconnect resume point current.
     */
    override fun recordingPosition(): RecordingPosition? {
        if (!initialized) return null
        val source = current ?: return null
        if (source.isLive) return null
        val at = number("time-pos") ?: return null
        filePosition = at.seconds
        // A zero or negative duration counts as unknown.
        val length = number("duration")?.takeIf { it > 0 }?.seconds
        // Seeking needs both a known length and a known file size.
        val sized = (number("file-size") ?: 0.0) > 0
        // A negative time-pos is reported as 0.
        return RecordingPosition(at.coerceAtLeast(0.0).seconds, length, sized && length != null)
    }

    override fun seekTo(position: Duration): Boolean {
        val pos = recordingPosition() ?: return false
        val target = position.inWholeMilliseconds / 1000.0
        // A target inside the buffered range is reachable even when the stream
        // itself is not seekable.
        val cached = cacheRange(pos.position.inWholeMilliseconds / 1000.0)
            ?.let { target >= it.first && target <= it.second } ?: false
        // Example: an unsized recording at 40 s with 30..90 s buffered lets seekTo(70 s) go ahead,
        // while seekTo(200 s) returns false.
        if (!pos.seekable && !cached) return false
        // Stops 1 s short of the end, e.g. a 3600 s length caps the target at 3599; with no known
        // length the target is its own ceiling, so only negative targets are clamped.
        val ceiling = pos.length?.let { it.inWholeMilliseconds / 1000.0 - 1.0 } ?: target
        command("seek", String.format(Locale.ROOT, "%.3f", target.coerceIn(0.0, maxOf(0.0, ceiling))), "absolute")
        return true
    }

    override fun livePosition(): LivePosition {
        if (!initialized) return LivePosition()
        val source = current ?: return LivePosition()
        // Only live streams have a live edge.
        if (!source.isLive) return LivePosition()
        val position = number("time-pos") ?: return LivePosition()
        val (start, end) = cacheRange(position) ?: return LivePosition()
        // Example: range 100..160 s with the playhead at 150 gives a 60 s rewindable span and 10 s
        // behind, which is passed through latency.behind.
        val span = (end - start).coerceAtLeast(0.0)
        val behind = (end - position).coerceAtLeast(0.0)
        return LivePosition(span.seconds, latency.behind(behind.seconds))
    }

    /** The buffered range playback is in, or else the last one mpv reports. */
    private fun cacheRange(position: Double): Pair<Double, Double>? {
        // Null when mpv has no cache state; an empty match list also yields null.
        val dump = string("demuxer-cache-state") ?: return null
        val ranges = RANGE.findAll(dump)
            .map { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }
            .toList()
        // Picks the range holding the position, with 1 s of slack on each side, else the last one
        // listed; e.g. ranges [0,30] and [50,90] with the position at 90.8 pick [50,90].
        return ranges.firstOrNull { position in (it.first - 1)..(it.second + 1) }
            ?: ranges.lastOrNull()
    }

    override fun selectAudio(id: String) {
        // No effect before start; the id is mpv's own track id.
        if (initialized) property("aid", id)
    }

    override fun selectText(id: String?) {
        // Null turns subtitles off.
        if (initialized) property("sid", id ?: "no")
    }

    /**
     * `track-list` is one flat list covering every track kind; pick out the audio
     * and subtitle rows. Caption tracks created by `sub-create-cc-track` are in it too.
     */
    private fun refreshTracks() {
        // Stops when the count is missing or not a number, leaving the previous list in place.
        val count = string("track-list/count")?.toIntOrNull() ?: return
        val audio = mutableListOf<MediaTrack>()
        val text = mutableListOf<MediaTrack>()

        for (i in 0 until count) {
            // Rows with no type or id are skipped, and video rows are ignored.
            val kind = string("track-list/$i/type") ?: continue
            if (kind != "audio" && kind != "sub") continue

            val id = string("track-list/$i/id") ?: continue
            // Blank or "und" languages and blank titles become null; selected mirrors mpv's
            // current choice, which is why aid and sid changes trigger this rebuild.
            val track = MediaTrack(
                id,
                string("track-list/$i/lang")?.takeIf { it.isNotBlank() && it != "und" },
                string("track-list/$i/title")?.takeIf { it.isNotBlank() },
                string("track-list/$i/codec"),
                string("track-list/$i/demux-channel-count")?.toIntOrNull(),
                string("track-list/$i/selected") == "yes",
            )
            (if (kind == "audio") audio else text) += track
        }

        _tracks.value = MediaTracks(audio, text)
    }

    /**
     * Every value is read fresh from mpv, and statsAdd drops missing or blank ones, so the length
     * of the list varies.
     */
    override fun stats(): List<PlayerStat> {
        if (!initialized) return emptyList()
        val out = mutableListOf<PlayerStat>()

        val w = string("video-params/w")
        val h = string("video-params/h")
        // Falls back to the container rate when no estimate exists yet.
        val fps = number("estimated-vf-fps") ?: number("container-fps")
        // Example: 1920, 1080 and 50 fps give "1920x1080 @ 50.00 fps"; the fps suffix is dropped
        // when unknown.
        statsAdd(
            out, "Resolution", if (w != null && h != null) {
                "${w}x$h" + (fps?.let { " @ ${"%.2f".format(Locale.ROOT, it)} fps" } ?: "")
            } else null
        )

        statsAdd(out, "Video", string("video-format")?.let { codecName(it) })
        // Anything other than "no" or blank names the hardware decoder in use.
        statsAdd(out, "Decoder", string("hwdec-current")?.let {
            if (it != "no" && it.isNotBlank()) "Hardware ($it)" else "Software"
        })

        val channels = string("audio-params/channel-count")
        val rate = string("audio-params/samplerate")
        // Parts are joined with a middle dot, e.g. "AAC · 2 ch · 48000 Hz"; with all three missing
        // the row is dropped.
        statsAdd(out, "Audio", listOfNotNull(
            string("audio-codec-name")?.let { codecName(it) },
            channels?.let { "$it ch" },
            rate?.let { "$it Hz" },
        ).joinToString(" · ").takeIf { it.isNotBlank() })

        // Example: 3500000 bits/s shows as "3.5 Mbps", 640000 as "640 kbps".
        statsAdd(out, "Video bitrate", number("video-bitrate")?.let { bitrate(it) })
        statsAdd(out, "Audio bitrate", number("audio-bitrate")?.let { bitrate(it) })

        // cache-speed is in bytes per second.
        statsAdd(out, "Connection", number("cache-speed")?.let { bitrate(it * 8) })
        statsAdd(out, "Buffer ahead", number("demuxer-cache-duration")?.let { "%.1f s".format(Locale.ROOT, it) })

        // Playout and decoder drops together.
        val dropped =
            (number("frame-drop-count") ?: 0.0) +
            (number("decoder-frame-drop-count") ?: 0.0)
        // Always listed, even as 0, because missing counters count as zero.
        statsAdd(out, "Dropped frames", dropped.toLong().toString())

        val live = livePosition()
        // Also listed for recordings, where livePosition returns its default value.
        statsAdd(out, "Behind live", "%.1f s".format(Locale.ROOT, live.behind.inWholeMilliseconds / 1000.0))
        statsAdd(out, "Rewind buffer", "%.0f s".format(Locale.ROOT, live.rewindable.inWholeMilliseconds / 1000.0))

        statsAdd(out, "Reconnects", reconnects.toString())
        statsAdd(out, "Player", string("mpv-version"))
        return out
    }

    private fun statsAdd(out: MutableList<PlayerStat>, label: String, value: String?) {
        if (!value.isNullOrBlank()) out.add(PlayerStat(label, value))
    }

    /**
     * Null after destroy or when mpv has no value; the native string is copied into a Kotlin
     * String and then freed with mpv_free, even if decoding throws.
     */
    private fun string(name: String): String? = synchronized(lock) {
        if (destroyed) return@synchronized null
        val ptr = mpv.mpv_get_property_string(ctx, name) ?: return@synchronized null
        try {
            ptr.getString(0, "UTF-8")
        } finally {
            mpv.mpv_free(ptr)
        }
    }

    /**
     * Parses the string form, so non-numeric values such as "no" become null.
     */
    private fun number(name: String): Double? = string(name)?.toDoubleOrNull()

    /** Synchronized so it cannot race [destroy]. */
    private fun property(name: String, value: String) = synchronized(lock) {
        // After destroy, writes are dropped without error.
        if (!destroyed) mpv.mpv_set_property_string(ctx, name, value)
    }

    private fun load(source: MediaSource) {
        // Tuning goes first, so decoder and buffer settings are in place before loadfile.
        applyTuning()

        // Header fields are comma-separated, so commas inside values are escaped, e.g. {A: "x,y"}
        // becomes "A: x\,y".
        val headers = source.headers.entries.joinToString(",") { (k, v) ->
            "$k: ${v.replace(",", "\\,")}"
        }
        property("user-agent", source.userAgent)
        property("http-header-fields", headers)
        // ffmpeg's own reconnect bridges short drops within one load; only when the stream
        // actually ends does the backoff in onEndFile take over.
        property(
            "stream-lavf-o",
            "reconnect=1,reconnect_streamed=1,reconnect_on_network_error=1,reconnect_delay_max=4"
        )
        property(
            "demuxer-lavf-format", when (source.container) {
                // MpegTs and Hls force the matching ffmpeg demuxer.
                StreamContainer.MpegTs -> "mpegts"
                StreamContainer.Hls -> "hls"
                StreamContainer.Auto -> ""
            }
        )
        property("alang", source.audioLanguage ?: "")

        // A reconnect resumes a recording where it stopped, or at startAt if it never got going.
        val resume = (if (attempt > 0) filePosition else null) ?: source.startAt
        // Live sources never get a start offset, nor do zero or negative ones. Example: a
        // recording that reconnects after 750 s resumes at "750.000", while a first load uses
        // startAt.
        val start = resume?.takeIf { !source.isLive && it.isPositive() }
        // "none" clears any start left over from a previous load.
        property(
            "start", when (start) {
                null -> "none"
                else -> String.format(Locale.ROOT, "%.3f", start.inWholeMilliseconds / 1000.0)
            }
        )

        // replace drops whatever was playing; loading is asynchronous, and success or failure
        // arrives later as events.
        command("loadfile", source.url, "replace")
    }

    override fun stop() {
        // Clearing current makes onEndFile ignore the end-of-file event this stop causes, and
        // makes a queued reload skip itself.
        pendingReconnect?.cancel(false)
        synchronized(lock) { current = null }
        if (initialized) command("stop")
        _state.value = PlaybackState.Idle
    }

    override fun release() {
        if (released) return
        released = true
        MpvLog.log("engine $id released")
        pendingReconnect?.cancel(false)
        // shutdownNow also drops any reload still waiting in the queue.
        scheduler.shutdownNow()
        synchronized(lock) { current = null }

        // The renderer is freed before the context is torn down.
        renderer?.free()
        // Once started, quit makes mpv post a shutdown event, whose handler destroys the context
        // on the event thread; otherwise the context is destroyed here.
        if (initialized) command("quit") else destroy()
        _state.value = PlaybackState.Idle
    }

    /**
     * Runs on its own daemon thread until the shutdown event, so every handler below runs on this
     * thread, apart from the lock-guarded calls they make.
     */
    private fun eventLoop() {
        while (true) {
            // A negative timeout waits without limit.
            val event = mpv.mpv_wait_event(ctx, -1.0) ?: continue
            when (MpvStructs.eventId(event)) {
                LibMpv.EVENT_SHUTDOWN -> {
                    // destroy is the last context call; returning ends the thread, so
                    // mpv_wait_event is never called on a destroyed context.
                    destroy()
                    return
                }
                LibMpv.EVENT_LOG_MESSAGE ->
                    MpvStructs.eventData(event)?.let {
                        val level = MpvStructs.logLevel(it)
                        val prefix = MpvStructs.logPrefix(it)
                        val text = MpvStructs.logText(it)
                        MpvLog.log("mpv $level [$prefix] ${text?.trimEnd()}")
                    }
                LibMpv.EVENT_END_FILE ->
                    MpvStructs.eventData(event)?.let {
                        onEndFile(MpvStructs.endFileReason(it), MpvStructs.endFileError(it))
                    }
                LibMpv.EVENT_FILE_LOADED, LibMpv.EVENT_VIDEO_RECONFIG, LibMpv.EVENT_PLAYBACK_RESTART -> {
                    // Publishes Playing first, then the rebuilt track list.
                    onPlaying()
                    refreshTracks()
                }
                LibMpv.EVENT_PROPERTY_CHANGE ->
                    MpvStructs.eventData(event)?.let(::onProperty)
            }
        }
    }

    /**
     * Ignored without a source, so late events after stop do not bring back Playing. playingSince
     * keeps the first playing time since the last load, which onEndFile uses to judge a healthy
     * run.
     */
    private fun onPlaying() = synchronized(lock) {
        // Under lock, so stop or release cannot clear current between this check and the write.
        if (current == null) return@synchronized
        // The video output closing after an end of file posts a reconfig too; with no file loaded
        // it must not overwrite Idle, Reconnecting or Failed.
        if (string("idle-active") == "yes") return@synchronized
        if (playingSince == 0L) playingSince = System.currentTimeMillis()
        // Video info only exists once a codec has been observed; width and height may still be
        // null.
        val video = videoCodec?.let { TrackInfo(it, width, height) }
        val audio = audioCodec?.let { TrackInfo(it) }
        _state.value = PlaybackState.Playing(video, audio)
    }

    private fun onProperty(data: Pointer) {
        val name = MpvStructs.propertyName(data) ?: return
        val format = MpvStructs.propertyFormat(data)
        val value = MpvStructs.propertyData(data)
        // Codec and size changes update the stored values and republish Playing only when already
        // playing.
        when (name) {
            "video-format" -> { videoCodec = pointerString(value, format); refresh() }
            "audio-codec-name" -> { audioCodec = pointerString(value, format); refresh() }
            "width" -> { width = pointerInt(value, format); refresh() }
            "height" -> { height = pointerInt(value, format); refresh() }
            "track-list", "aid", "sid" -> refreshTracks()
            "pause" ->
                if (format == LibMpv.FORMAT_FLAG && value != null) _paused.value = value.getInt(0) != 0
            "paused-for-cache" ->
                if (format == LibMpv.FORMAT_FLAG && value != null && current != null) {
                    // Only while a source is set: a cache stall switches to Buffering, and the end
                    // of a stall returns to Playing only from Buffering, so a Reconnecting or
                    // Failed state is not overwritten.
                    if (value.getInt(0) != 0) _state.value = PlaybackState.Buffering else if (_state.value is PlaybackState.Buffering) onPlaying()
                }
        }
    }

    /** Reads a string-format property value. */
    private fun pointerString(value: Pointer?, format: Int): String? =
        value?.takeIf { format == LibMpv.FORMAT_STRING }?.getPointer(0)?.getString(0)

    /** Reads an int64-format property value. */
    private fun pointerInt(value: Pointer?, format: Int): Int? =
        value?.takeIf { format == LibMpv.FORMAT_INT64 }?.getLong(0)?.toInt()

    /**
     * Called for each codec or size change; outside Playing it leaves the state alone.
     */
    private fun refresh() {
        // New track info while playing -> update the overlay.
        if (_state.value is PlaybackState.Playing) onPlaying()
    }

    private fun onEndFile(reason: Int, error: Int) {
        // No source means stop or release already ran, so the event is ignored.
        val source = current ?: return
        when (reason) {
            LibMpv.END_FILE_EOF -> if (!source.isLive) {
                // A recording ended normally → genuine end of programme.
                _state.value = PlaybackState.Idle
                // A recording that reaches its end is final; a live stream that ends falls through
                // to a reconnect.
                return
            }
            // Stopped or quit: we ended it ourselves.
            LibMpv.END_FILE_STOP, LibMpv.END_FILE_QUIT -> return
            // Error; -17 is an unknown format.
            LibMpv.END_FILE_ERROR -> if (error == -17) {
                MpvLog.log("engine $id: unsupported format")
                // An unknown format is final and is never retried.
                _state.value = PlaybackState.Failed(FailureReason.UnsupportedFormat, mpv.mpv_error_string(error).orEmpty())
                return
            }
        }

        // Either a live stream stopped, or the stream failed. Resume it.
        // A stable run resets the backoff.
        if (playingSince > 0 && System.currentTimeMillis() - playingSince > reconnect.healthyAfter.inWholeMilliseconds) attempt = 0
        playingSince = 0
        // Example: if playback ran longer than healthyAfter before ending, attempt restarts at 0
        // and becomes 1, giving the first backoff step again; repeated quick failures keep
        // climbing.
        attempt++
        reconnects++
        // The new stream starts at its live edge; a stale delay must not carry over.
        latency.reset()
        // A null delay means the policy has given up, which ends in Failed(Network).
        val delay = reconnect.delayFor(attempt)
        MpvLog.log("engine $id: stream ended (reason $reason, ${if (error < 0) mpv.mpv_error_string(error) else "no error"}), attempt $attempt")
        if (delay == null) {
            _state.value = PlaybackState.Failed(FailureReason.Network, if (error < 0) mpv.mpv_error_string(error).orEmpty() else "stream ended")
            return
        }
        _state.value = PlaybackState.Reconnecting(attempt)
        // The reload runs on the reconnect thread, and since attempt is above 0, load resumes a
        // recording at filePosition.
        pendingReconnect = scheduler.schedule(
            {
                // Skipped when play picked another source, when stop or release cleared it, or
                // once release has run. Check and load hold the lock together, so a play on
                // another thread cannot load its source in between and be replaced by this one.
                synchronized(lock) { if (current === source && !released) load(source) }
            }, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS
        )
    }

    /** Applies picture framing; before mpv has started it is set as options. */
    fun setPictureShape(
        keepAspect: Boolean, zoom: Double, aspect: String?,
    ) = listOf(
        "keepaspect" to if (keepAspect) "yes" else "no",
        "panscan" to zoom.toString(),
        // Without an override the stream's own aspect applies (-1); mpv 0.35 reads "no" as square pixels.
        "video-aspect-override" to (aspect ?: "-1"),
    ).forEach { (name, value) -> if (initialized) property(name, value) else opt(name, value) }

    /**
     * Options only; the value is applied when mpv is initialized.
     */
    private fun opt(name: String, value: String) = synchronized(lock) {
        if (!destroyed) mpv.mpv_set_option_string(ctx, name, value)
    }

    private fun command(vararg args: String) = synchronized(lock) {
        // mpv expects a null-terminated argument array, hence the trailing null.
        if (!destroyed) mpv.mpv_command(ctx, arrayOf(*args, null))
    }

    /**
     * Idempotent under lock; afterwards every helper returns without touching ctx.
     */
    private fun destroy() = synchronized(lock) {
        if (!destroyed) {
            destroyed = true
            mpv.mpv_terminate_destroy(ctx)
            MpvLog.log("engine $id destroyed")
        }
    }

    private companion object {
        /**
         * Shared by all engines; each engine takes the next value, starting at 1.
         */
        private val ids = AtomicInteger()

        // mpv's demuxer-cache-state is JSON; only the start/end pairs of its
        // ranges are needed.
        private val RANGE = Regex("""\"start\":\s*(-?[0-9.eE+-]+),\s*\"end\":\s*(-?[0-9.eE+-]+)""")

        /** Display names for ffmpeg codec names; unknown ones are upper-cased. */
        fun codecName(ffmpeg: String): String = when (ffmpeg) {
            "h264" -> "H.264"
            "hevc" -> "HEVC"
            "mpeg2video" -> "MPEG-2"
            "aac" -> "AAC"
            "mp2" -> "MP2"
            "ac3" -> "AC3"
            "eac3" -> "E-AC3"
            else -> ffmpeg.uppercase()
        }

        /** Megabits from 1 Mbps up, kilobits below. */
        fun bitrate(bitsPerSecond: Double): String = if (bitsPerSecond >= 1_000_000) {
            "%.1f Mbps".format(Locale.ROOT, bitsPerSecond / 1_000_000)
        } else {
            "%.0f kbps".format(Locale.ROOT, bitsPerSecond / 1_000)
        }
    }
}
