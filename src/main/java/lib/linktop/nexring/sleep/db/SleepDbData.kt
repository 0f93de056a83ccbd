/*
 * Defines a Room table row for one sleep period; the composite key means rows collide only when
 * both endTs and btMac match.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.Entity

@Entity(primaryKeys = ["endTs", "btMac"])
data class SleepDbData(
    val endTs: Long,
    val startTs: Long,
    val date: String,
    val btMac: String,

    val duration: Long,
    val efficiency: Double,
    val hr: Double,
    val hrv: Double,
    val rr: Double,
    val spo2: Double?,
    val hrDip: Double,
    val sleepStages: String,
    val nap: Int?,
)
