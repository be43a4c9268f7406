/*
 * Passes libmpv diagnostic text to an optional sink that the app installs, after scrubbing URLs,
 * Xtream-style stream paths and credential query parameters out of it. The sink is a volatile
 * field, so setSink and log can run on different threads. While no sink is installed, log does
 * nothing.
 */
package app.dornetra.player.mpv

/**
 * Where libmpv's own diagnostics go. This is deliberately a plain sink, not something
 * the player writes to directly; the app wires it up.
 *
 * Anything headed here is [scrub]bed first: mpv echoes stream URLs and demuxer errors
 * verbatim, and a user's IPTV credentials ride in those URLs (usernames and passwords
 * in the path on Xtream servers), so redaction happens here rather than at each caller.
 */
internal object MpvLog {
    @Volatile
    private var sink: ((String) -> Unit)? = null

    /** Installs the sink; null removes it. */
    fun setSink(sink: ((String) -> Unit)?) {
        this.sink = sink
    }

    fun log(message: String) {
        val out = sink ?: return
        // Exceptions thrown by the sink are swallowed, so logging can never fail the caller.
        try {
            out(scrub(message))
        } catch (_: Throwable) {
        }
    }

    // Any scheme://... URL is replaced whole.
    private val URL = Regex("[A-Za-z][A-Za-z0-9+.-]*://\\S+")

    // Xtream stream paths are <host>/<live|movie|series>/<username>/<password>/<id>.
    // The stream type is kept; everything after it is hidden.
    private val XTREAM_PATH = Regex("/(live|movie|series|timeshift)/\\S+")

    // Some portals put the credentials in the query instead, which mpv echoes whole.
    private val QUERY_SECRET = Regex("(?i)(username|password|user|pass|token)=[^&\\s]+")

    fun scrub(text: String): String = text
        .replace(URL, "<url>")
        .replace(XTREAM_PATH, "/$1/<hidden>")
        .replace(QUERY_SECRET, "$1=<hidden>")
}
