/*
 * Row shape for longSleepCycleListOfDay, holding one sleep's start, end and duration.
 */
package lib.linktop.nexring.sleep.db

data class SleepCycle(
    val startTs: Long,
    val endTs: Long,
    val duration: Long
)
