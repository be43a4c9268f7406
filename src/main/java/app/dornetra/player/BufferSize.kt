/*
 * Three network cache sizes; PlayerTuning defaults to Normal.
 */
package app.dornetra.player

/** Network cache size, traded against live latency. */
enum class BufferSize {
    Small,
    Normal,
    Large,
}
