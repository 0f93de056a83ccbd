package lib.linktop.nexring.api

/**
 * Sleep state statistics
 */
data class SleepState(
    var duration: Long,             // State duration
    var percent: Float             // State percentage
)
