/*
 * Stand-in for the native sleep-staging library: finds sleep cycles and their stages in the rows it
 * is given. Still rows (low motion) no more than 30 minutes apart form a stretch; a stretch of three
 * hours or more is a sleep, one of 20 minutes or more a nap. Inside a sleep a row with motion is
 * WAKE, and the others are staged by heart rate against the stretch's average: low is NREM3 (deep),
 * high is REM, the rest NREM1 (light). A nap is one NAP stage.
 */
package com.smartsleep.sleepstaging

object SleepStagingNative {
    private const val STILL_MOTION = 2
    private const val MAX_GAP_MS = 30 * 60_000L
    private const val MIN_NAP_MS = 20 * 60_000L
    private const val MIN_SLEEP_MS = 3 * 3_600_000L

    fun analysis(data: List<HealthData>): SleepStagingResult {
        val rows = data.sortedBy { it.ts }
        val hrs = rows.map { it.hr }.filter { it > 0 }
        val average = if (hrs.isEmpty()) 0 else hrs.average().toInt()
        val lowest = hrs.sorted().take(maxOf(1, hrs.size / 10))
        val resting = if (lowest.isEmpty()) 0 else lowest.average().toInt()
        val cycles = ArrayList<StagingData>()
        var first: HealthData? = null
        var last: HealthData? = null
        for (row in rows.filter { it.motion <= STILL_MOTION } + listOf<HealthData?>(null)) {
            if (row != null && last != null && row.ts - last.ts <= MAX_GAP_MS) {
                last = row
                continue
            }
            if (first != null && last != null) {
                cycle(rows, first.ts, last.ts)?.let { cycles.add(it) }
            }
            first = row
            last = row
        }
        return SleepStagingResult(average, resting, cycles)
    }

    private fun cycle(rows: List<HealthData>, start: Long, end: Long): StagingData? {
        val length = end - start
        if (length < MIN_NAP_MS) return null
        if (length < MIN_SLEEP_MS) {
            return StagingData(start, end, null, listOf(StagingData(start, end, SleepStagingType.NAP)))
        }
        val inside = rows.filter { it.ts in start..end }
        val average = inside.map { it.hr }.average()
        val stages = ArrayList<StagingData>()
        var stageStart = start
        var type: SleepStagingType? = null
        for (row in inside) {
            val rowType = when {
                row.motion > STILL_MOTION -> SleepStagingType.WAKE
                row.hr <= average * 0.9 -> SleepStagingType.NREM3
                row.hr >= average * 1.05 -> SleepStagingType.REM
                else -> SleepStagingType.NREM1
            }
            if (type != null && rowType != type && row.ts < end) {
                stages.add(StagingData(stageStart, row.ts, type))
                stageStart = row.ts
            }
            type = rowType
        }
        stages.add(StagingData(stageStart, end, type))
        return StagingData(start, end, null, stages)
    }
}
