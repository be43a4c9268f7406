package app.dornetra.player

/**
 * What the stream URL actually carries, passed to the player as a demux hint.
 * Auto leaves detection to the player.
 */
enum class StreamContainer { MpegTs, Hls, Auto }
