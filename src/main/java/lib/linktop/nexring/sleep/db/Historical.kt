package lib.linktop.nexring.sleep.db

import androidx.room.Entity

/**
 * Keyed by ts and btMac, so rings that record at the same timestamp keep their own rows.
 */
@Entity(primaryKeys = ["ts", "btMac"])
data class Historical(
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
