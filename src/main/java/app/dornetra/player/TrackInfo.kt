package app.dornetra.player

/** Codec (and, for video, resolution) of the track playback landed on. */
data class TrackInfo(val codec: String?, val width: Int? = null, val height: Int? = null)
