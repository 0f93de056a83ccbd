/*
 * Holds one sleep record for the API layer: its time span, device MAC, duration, efficiency,
 * vital-sign averages, nap flag, stage segments and per-state statistics. Equality and hashing are
 * written by hand so the sleepStates array is compared by its contents, while sleepStages, a list,
 * already compares element by element.
 */
package lib.linktop.nexring.api

/**
 * Sleep Data Transfer Object (for API layer)
 */
data class SleepData(
    val startTs: Long,              // Start timestamp
    val endTs: Long,                // End timestamp
    val btMac: String,              // MAC address
    val duration: Long,             // Sleep duration
    val efficiency: Double,         // Sleep efficiency
    val hr: Double,                 // Heart rate
    val hrv: Double,                // HRV
    val rr: Double,                 // Respiratory rate
    val spo2: Double?,              // SpO2 (nullable)
    val hrDip: Double,              // HR dip
    val isNap: Boolean,             // Whether it's a nap
    val sleepStages: ArrayList<SleepStage>,         // Stage segments
    val sleepStates: Array<SleepState>
) {
    // Compares the sleep states array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SleepData

        if (startTs != other.startTs) return false
        if (endTs != other.endTs) return false
        if (btMac != other.btMac) return false
        if (duration != other.duration) return false
        if (efficiency != other.efficiency) return false
        if (hr != other.hr) return false
        if (hrv != other.hrv) return false
        if (rr != other.rr) return false
        if (spo2 != other.spo2) return false
        if (hrDip != other.hrDip) return false
        if (isNap != other.isNap) return false
        if (sleepStages != other.sleepStages) return false
        // Compares the arrays element by element using SleepState's data-class equality, so two
        // records with separately built but equal state arrays still match.
        if (!sleepStates.contentEquals(other.sleepStates)) return false

        return true
    }

    /**
     * Mirrors equals field for field, so records that compare equal also hash equally; this is
     * needed for use as hash-map keys or set members.
     */
    override fun hashCode(): Int {
        var result = startTs.hashCode()
        result = 31 * result + endTs.hashCode()
        result = 31 * result + btMac.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + efficiency.hashCode()
        result = 31 * result + hr.hashCode()
        result = 31 * result + hrv.hashCode()
        result = 31 * result + rr.hashCode()
        // A null SpO2 contributes 0 to the hash.
        result = 31 * result + (spo2?.hashCode() ?: 0)
        result = 31 * result + hrDip.hashCode()
        result = 31 * result + isNap.hashCode()
        result = 31 * result + sleepStages.hashCode()
        // Uses the content hash so it agrees with contentEquals above.
        result = 31 * result + sleepStates.contentHashCode()
        return result
    }
}
