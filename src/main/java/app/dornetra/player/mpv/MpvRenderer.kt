/*
 * Owns a libmpv software render context. The context is created on an initialized mpv handle at
 * construction, draws frames into caller-supplied memory through render, and is torn down by free.
 * One mpv_render_param block is built once, and each frame rewrites only its size, stride and
 * destination slots, under the same lock that free takes. When mpv has a frame, the registered
 * update callback runs onFrame on mpv's thread.
 */
package app.dornetra.player.mpv

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.lang.ref.Reference

/**
 * Software rendering via libmpv's render API: [render] pulls the current frame straight into
 * a native buffer handed in by the caller.
 *
 * [render] and [free] are `synchronized` against each other so a frame can never read a
 * context that is concurrently being destroyed. The update callback runs on libmpv's thread.
 */
class MpvRenderer internal constructor(
    private val mpv: LibMpv,
    handle: Pointer,
) {
    private val lock = Any()
    /**
     * Null once free has run; render and free read and clear it only while holding lock.
     */
    private var ctx: Pointer?

    /** Invoked on mpv's callback thread when a new frame is available. */
    @Volatile
    var onFrame: () -> Unit = {}

    /**
     * Kept in a field so the JNA callback object stays reachable for as long as mpv may call it.
     */
    private val update = LibMpv.RenderUpdate { onFrame() }

    // The render-parameter block is allocated once; per frame only the size, stride and
    // destination pointer are patched.
    private val size = Memory(2L * Int.SIZE_BYTES) // SW_SIZE backing int[2]: {width, height}
    /**
     * Five bytes hold the four characters plus the C string terminator.
     */
    private val format = Memory(5L).apply { setString(0, "bgr0") } // SW_FORMAT
    /**
     * Sized to the platform's size_t, the type libmpv reads for the stride.
     */
    private val stride = Memory(Native.SIZE_T_SIZE.toLong())
    private val renderParams: Memory
    // Byte offset of the SW_POINTER data slot: three preceding (type, data) entries of two
    // pointer widths each, then the SW_POINTER type field, then its pointer.
    private val pointerSlot: Long = 6L * Native.POINTER_SIZE + Native.POINTER_SIZE

    // The context is created at construction, so [free] always has one to tear down.
    // Construction must follow mpv_initialize.
    init {
        val out = PointerByReference()
        val api = Memory(3L).apply { setString(0, "sw") }
        // A one-entry RENDER_PARAM_API_TYPE array selects the software API.
        val created = mpv.mpv_render_context_create(out, handle, params(LibMpv.RENDER_PARAM_API_TYPE to api))
        // Keeps api from being collected, and its native memory released, before the create call
        // has finished with it.
        Reference.reachabilityFence(api) // referenced only by the create call above
        if (created < 0) {
            throw IllegalStateException("mpv_render_context_create failed: ${mpv.mpv_error_string(created)}")
        }
        // ctx is set only after the status check, so a failed create throws and leaves no context
        // behind.
        ctx = out.value
        mpv.mpv_render_context_set_update_callback(out.value, update, null)
        // SW_POINTER starts null and is patched at pointerSlot each frame. With 8-byte pointers
        // that slot is entry 3's data field, at 3 * 16 + 8 = 56 bytes.
        renderParams = params(
            LibMpv.RENDER_PARAM_SW_SIZE to size,
            LibMpv.RENDER_PARAM_SW_FORMAT to format,
            LibMpv.RENDER_PARAM_SW_STRIDE to stride,
            LibMpv.RENDER_PARAM_SW_POINTER to Pointer.NULL,
        )
    }

    /**
     * Renders the next frame into [pixels] (rows [stride] bytes apart, [width] x [height]).
     * Renders only when mpv produced a new frame or [force] is set. Does nothing once the
     * context has been freed. Returns true if it drew.
     */
    fun render(width: Int, height: Int, stride: Long, pixels: Pointer, force: Boolean): Boolean = synchronized(lock) {
        val here = ctx ?: return false
        val flags = mpv.mpv_render_context_update(here)
        // With no new-frame flag and no force, nothing is written and pixels keep their previous
        // contents.
        if (flags and LibMpv.RENDER_UPDATE_FRAME == 0L && !force) return false
        size.setInt(0, width)
        size.setInt(Int.SIZE_BYTES.toLong(), height)
        // Writes exactly size_t-width bytes, so the value is what libmpv reads on both 32- and
        // 64-bit hosts.
        if (Native.SIZE_T_SIZE == 8) this.stride.setLong(0, stride) else this.stride.setInt(0, stride.toInt())
        renderParams.setPointer(pointerSlot, pixels)
        // A negative status fails only this one frame.
        return mpv.mpv_render_context_render(here, renderParams) >= 0
    }

    /** Builds the zero-terminated mpv_render_param array from (type, data) pairs. */
    private fun params(vararg entries: Pair<Int, Pointer>): Memory {
        val n = entries.size + 1 // + terminator
        val entrySize = 2L * Native.POINTER_SIZE // int type + padding, then the data pointer
        // With four entries and 8-byte pointers this is 5 * 16 = 80 bytes, zeroed so padding and
        // the terminator's data pointer are null.
        val mem = Memory(entrySize * n).apply { clear() }
        entries.forEachIndexed { i, (type, data) ->
            val base = i * entrySize
            mem.setInt(base, type)
            mem.setPointer(base + Native.POINTER_SIZE, data)
        }
        // In that example the terminator's type field sits at 4 * 16 = 64 bytes.
        mem.setInt(entries.size * entrySize, LibMpv.RENDER_PARAM_INVALID) // terminator
        return mem
    }

    /** Frees the render context; later renders do nothing. */
    internal fun free(): Unit = synchronized(lock) {
        val here = ctx ?: return
        ctx = null
        // The callback is detached first, so mpv holds no callback registration for a context that
        // is being destroyed.
        mpv.mpv_render_context_set_update_callback(here, null, null)
        mpv.mpv_render_context_free(here)
    }
}
