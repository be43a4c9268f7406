package app.dornetra.player

/** Why a stream could not be (re)connected. */
enum class FailureReason { Network, Unauthorized, UnsupportedFormat, Other }
