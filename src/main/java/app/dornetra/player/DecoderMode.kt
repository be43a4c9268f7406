package app.dornetra.player

/** Codec selection: automatic, or forced hardware or software decoding. */
enum class DecoderMode { Auto, Hardware, Software }
