package lib.linktop.nexring.sleep.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by ts alone, so two rows with the same timestamp collide even when btMac differs.
 */
@Entity
data class Historical(
    @PrimaryKey
    var ts: Long,
    var date: String,
    //ring设备mac
    var btMac: String,
    var motion: Int,
    var hr: Int,
    var rawHr: String?,
    var hrv: Int,
    var spo2: Int,
    var steps: Int,
    var skinTc: Double,
    var rr: Int?,
    val workout: Int?,
    val uuid: Int?,
    val batteryLevel: Int?,
    val batteryStatus: Int?,
    val worn: Int?,
)
