/*
 * Carries one timestamped heart-rate and motion sample.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.Ignore

data class CalcSleepParam(
    val ts: Long = 0L,
    val hr: Int = 0,
    val motion: Int = 0,
) {
    /**
     * Room ignores this constructor, which zeroes every field.
     */
    @Ignore
    constructor() : this(0L)
}
