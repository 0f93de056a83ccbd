/*
 * One historical ring sample held by value: time, ids, power, wear and motion, heart metrics,
 * SpO2, temperature and steps; three fields may be null.
 */
package lib.linktop.nexring.work

data class HistoricalData(
    val ts: Long,
    val uuid: Int,
    val btMac: String,
    val charging: Int,
    val batteryLevel: Int?,
    val worn: Int,
    val motion: Int,
    val heartRate: Int,
    val rawHrData: String?,
    val hrv: Int,
    val spo2: Int,
    val rr: Int?,
    val skinTemperature: Double,
    val totalSteps: Int,
    val workout: Int
)
