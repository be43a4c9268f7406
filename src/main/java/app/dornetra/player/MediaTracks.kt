package app.dornetra.player

/** Track inventory for the active stream. */
data class MediaTracks(
    val audio: List<MediaTrack> = emptyList(),
    val text: List<MediaTrack> = emptyList(),
)
