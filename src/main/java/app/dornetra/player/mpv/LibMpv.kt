/*
 * Declares the libmpv C functions the player calls as a JNA interface whose methods bind by name
 * to the native symbols. It also loads the library once through the lazy `shared` handle. A handle
 * comes from mpv_create, gets its options set and is then passed to mpv_initialize, and only after
 * that can MpvRenderer build a render context on it. Events come back as raw pointers from
 * mpv_wait_event, and MpvStructs decodes them with the event, format and end-file constants
 * declared in the companion.
 */
package app.dornetra.player.mpv

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.File

/**
 * JNA binding for the libmpv C API — only the subset the player uses.
 *
 * Every function maps the C symbol exactly. Struct-taking calls (`mpv_render_param` arrays,
 * `mpv_event` pointers) are passed as raw [Pointer]s and laid out in [MpvStructs] /
 * [MpvRenderer], which keeps this interface a thin mirror of libmpv.
 */
internal interface LibMpv : Library {

    /** `mpv_render_update_fn`: invoked (from mpv's thread) when a new frame is ready. */
    fun interface RenderUpdate : Callback {
        /**
         * Runs on libmpv's thread, not the caller's; MpvRenderer's implementation ignores the
         * argument and forwards to its onFrame.
         */
        fun invoke(callbackCtx: Pointer?)
    }

    // — lifecycle ——————————————————————————————————————————————————————————————————————
    fun mpv_create(): Pointer
    /**
     * Int results are libmpv status codes: a negative value is an error, and mpv_error_string
     * turns it into text.
     */
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_terminate_destroy(ctx: Pointer)

    // — options, properties, commands ——————————————————————————————————————————————————
    /** Must be called *before* [mpv_initialize]. */
    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
    /**
     * Returns a raw native pointer rather than a Kotlin String, so the caller reads the text
     * itself and can release it through mpv_free.
     */
    fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
    fun mpv_observe_property(ctx: Pointer, replyUserdata: Long, name: String, format: Int): Int
    fun mpv_command(ctx: Pointer, args: Array<String?>): Int

    // — events & logging ———————————————————————————————————————————————————————————————
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer?
    fun mpv_wakeup(ctx: Pointer)
    fun mpv_free(data: Pointer)
    fun mpv_error_string(error: Int): String?
    fun mpv_request_log_messages(ctx: Pointer, minLevel: String): Int

    // — software render API ————————————————————————————————————————————————————————————
    fun mpv_render_context_create(res: PointerByReference, mpv: Pointer, params: Pointer): Int
    fun mpv_render_context_set_update_callback(ctx: Pointer, callback: RenderUpdate?, callbackCtx: Pointer?)
    /**
     * Returns a bit set; MpvRenderer tests RENDER_UPDATE_FRAME in it to decide whether a new frame
     * is available.
     */
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)

    /**
     * The SYNCHRONIZED lazy runs load() on one thread at a time; if load throws, nothing is cached
     * and the next access to shared tries again.
     */
    companion object {
        /** Process-wide handle, loaded once. Library-load failures surface here. */
        val shared: LibMpv by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { load() }

        // Candidate library names, tried in order.
        private val NAMES = listOf("libmpv-2", "mpv-2", "mpv")

        // Extends jna.library.path before loading, then tries each candidate name in turn and
        // returns the first one that links.
        private fun load(): LibMpv {
            // On macOS, also let JNA search the usual Homebrew prefixes.
            val os = System.getProperty("os.name").orEmpty()
            // Only macOS hosts add fixed directories; elsewhere the search uses the bundled and
            // preexisting paths plus JNA's own defaults.
            val systemDirs = if (os.startsWith("Mac")) listOf("/opt/homebrew/lib", "/usr/local/lib") else emptyList()
            // List order sets search priority: bundled resources, then any path already
            // configured, then system prefixes. On macOS with neither property set, the result is
            // /opt/homebrew/lib followed by /usr/local/lib.
            val dirs = listOfNotNull(
                System.getProperty("compose.application.resources.dir"), // bundled native runtime, if present
                System.getProperty("jna.library.path"),
            ) + systemDirs
            // When there is nothing to add, the property is left untouched rather than set to an
            // empty value.
            if (dirs.isNotEmpty())
                System.setProperty("jna.library.path", dirs.joinToString(File.pathSeparator))
            var last: Throwable? = null
            for (name in NAMES) {
                try {
                    return Native.load(name, LibMpv::class.java)
                } catch (t: UnsatisfiedLinkError) {
                    // Only link failures move on to the next name; any other exception from
                    // Native.load escapes at once.
                    last = t
                }
            }
            // Reached only after all three names fail to link; the message carries the text of the
            // last failure.
            throw UnsatisfiedLinkError(
                "libmpv not found (tried ${NAMES.joinToString()}): ${last?.message}",
            )
        }

        // mpv_format
        const val FORMAT_NONE = 0
        const val FORMAT_STRING = 1
        const val FORMAT_FLAG = 3
        const val FORMAT_INT64 = 4

        // mpv_event_id
        const val EVENT_NONE = 0
        const val EVENT_SHUTDOWN = 1
        const val EVENT_LOG_MESSAGE = 2
        const val EVENT_START_FILE = 6
        const val EVENT_END_FILE = 7
        const val EVENT_FILE_LOADED = 8
        const val EVENT_VIDEO_RECONFIG = 17
        const val EVENT_PLAYBACK_RESTART = 21
        const val EVENT_PROPERTY_CHANGE = 22

        // mpv_end_file_reason
        const val END_FILE_EOF = 0
        const val END_FILE_STOP = 2
        const val END_FILE_QUIT = 3
        const val END_FILE_ERROR = 4

        // mpv_render_param_type
        const val RENDER_PARAM_INVALID = 0
        // These are written as the type field of each mpv_render_param entry by
        // MpvRenderer.params; RENDER_PARAM_INVALID marks the end of the array.
        const val RENDER_PARAM_API_TYPE = 1
        const val RENDER_PARAM_SW_SIZE = 17
        const val RENDER_PARAM_SW_FORMAT = 18
        const val RENDER_PARAM_SW_STRIDE = 19
        const val RENDER_PARAM_SW_POINTER = 20

        /** `mpv_render_context_update` flag: a new frame is ready to render. */
        const val RENDER_UPDATE_FRAME = 1L
    }
}
