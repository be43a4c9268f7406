/*
 * Reads fields of libmpv event structs straight from native memory at fixed byte offsets. eventId
 * tells the caller which payload eventData points to. The caller then decodes that payload with
 * the end-file, property or log readers.
 */
package app.dornetra.player.mpv

import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Byte-level readers for the handful of libmpv C structs the player consumes.
 * Centralizing the offsets here keeps the "match the C ABI" surface in one place.
 *
 * `mpv_event`:
 *   0  : `int  event_id`
 *   4  : `int  error`
 *   8  : `u64  reply_userdata`
 *   16 : `ptr  data`                ← varies per event
 *
 * `mpv_event_end_file`    (event data): `int reason` @0, `int error` @4
 * `mpv_event_property`    (event data): `char* name` @0, `mpv_format format` @ptr, `void* data` @2*ptr
 * `mpv_event_log_message` (event data): `char* prefix` @0, `char* level` @ptr, `char* text` @2*ptr
 */
internal object MpvStructs {
    fun eventId(event: Pointer): Int = event.getInt(0)
    fun eventData(event: Pointer): Pointer? = event.getPointer(16)

    fun endFileReason(data: Pointer): Int = data.getInt(0)
    fun endFileError(data: Pointer): Int = data.getInt(4)

    /**
     * A null name pointer yields null instead of being dereferenced; the string is decoded with
     * JNA's default encoding.
     */
    fun propertyName(data: Pointer): String? = data.getPointer(0)?.getString(0)
    /**
     * With 8-byte pointers, format sits at byte 8 and the data pointer at byte 16, right after the
     * name pointer.
     */
    fun propertyFormat(data: Pointer): Int = data.getInt(Native.POINTER_SIZE.toLong())
    fun propertyData(data: Pointer): Pointer? = data.getPointer(Native.POINTER_SIZE * 2L)

    /**
     * Log strings are decoded explicitly as UTF-8, and each reader returns null when its pointer
     * is null.
     */
    fun logPrefix(data: Pointer): String? = data.getPointer(0)?.getString(0, "UTF-8")
    fun logLevel(data: Pointer): String? = data.getPointer(Native.POINTER_SIZE.toLong())?.getString(0, "UTF-8")
    fun logText(data: Pointer): String? = data.getPointer(Native.POINTER_SIZE * 2L)?.getString(0, "UTF-8")
}
