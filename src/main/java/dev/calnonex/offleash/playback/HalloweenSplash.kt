package dev.calnonex.offleash.playback

import java.time.LocalDate

/**
 * Date logic for the seasonal Halloween splash, active only Oct 30–31 and Nov 1.
 * Pure over a month/day pair.
 */
object HalloweenSplash {
    /**
     * java.time month values are 1-based, so October is 10 and November is 11.
     */
    private const val OCTOBER = 10
    private const val NOVEMBER = 11

    /** True during Oct 30, Oct 31, and Nov 1 — the seasonal Halloween window. */
    fun isActive(month: Int, dayOfMonth: Int): Boolean =
        (month == OCTOBER && (dayOfMonth == 30 || dayOfMonth == 31)) ||
            (month == NOVEMBER && dayOfMonth == 1)

    fun isActiveOn(date: LocalDate): Boolean = isActive(date.monthValue, date.dayOfMonth)

    /**
     * LocalDate.now() uses the system default time zone, so the window follows the device's local
     * calendar date.
     */
    fun isActiveToday(): Boolean = isActiveOn(LocalDate.now())
}
