package app.dornetra.player

/** One row of the stats overlay: a label and its value text. */
data class PlayerStat(val label: String, val value: String)
