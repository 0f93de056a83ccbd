/*
 * Stand-in for the sleep-staging library's output types (see SleepStagingNative).
 */
package com.smartsleep.sleepstaging

enum class SleepStagingType { WAKE, REM, NREM1, NREM3, NAP }

/** A sleep cycle (stagingType null, its stages in stagingList) or one stage of a cycle. */
class StagingData(
    val startTime: Long,
    val endTime: Long,
    val stagingType: SleepStagingType?,
    val stagingList: List<StagingData> = emptyList()
)

class SleepStagingResult(
    val averageHeartRate: Int,
    val restingHeartRate: Int,
    val stagingList: List<StagingData>?
)
