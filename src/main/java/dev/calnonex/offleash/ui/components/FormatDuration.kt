package dev.calnonex.offleash.ui.components

/** Formats [seconds] as m:ss, or h:mm:ss from one hour on; negative values count as 0. */
fun formatDuration(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}
