/*
 * Stand-in for the sleep-staging library's input row (see SleepStagingNative): only the fields the
 * library fills from its Historical rows.
 */
package com.smartsleep.sleepstaging

class HealthData {
    @JvmField var ts: Long = 0
    @JvmField var hr: Int = 0
    @JvmField var hrv: Int = 0
    @JvmField var motion: Int = 0
    @JvmField var steps: Int = 0
}
