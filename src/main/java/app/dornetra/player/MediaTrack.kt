package app.dornetra.player

/** One audio or subtitle track as presented to the track pickers; [id] is an opaque handle for [PlayerEngine]. */
data class MediaTrack(
    val id: String,
    val language: String?,
    val title: String?,
    val codec: String?,
    val channels: Int?,
    val selected: Boolean,
)
