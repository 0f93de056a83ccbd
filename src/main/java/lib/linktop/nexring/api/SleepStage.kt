package lib.linktop.nexring.api

/**
 * Sleep stage segment data object
 */
data class SleepStage(
    val startT: Float,              // Start time
    var endT: Float,                // End time
    val state: Int                  // Sleep state
)
