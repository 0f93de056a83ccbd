package lib.linktop.nexring.api

/**
 * Scan Record Transfer Object
 * 
 * Parsed result of broadcast packet, containing device identification and basic status.
 *
 * @property cid Device identification ID
 * @property color Device color identification
 * @property size Device size identification
 * @property batteryState Device battery charging state
 * @property batteryLevel Device current battery level
 * @property generation Device generation
 * @property manufacturer Device manufacturer information byte array
 * @property sn Device SN (Serial Number)
 */
data class ScanRecordInfo(
    val cid: String?,
    val color: Int,
    val size: Int,
    val batteryState: Int? = null,
    val batteryLevel: Int? = null,
    val generation: Int? = null,
    val manufacturer: ByteArray? = null,
    val sn: String? = null
) {
    // Compares the manufacturer bytes by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ScanRecordInfo

        if (cid != other.cid) return false
        if (color != other.color) return false
        if (size != other.size) return false
        if (batteryState != other.batteryState) return false
        if (batteryLevel != other.batteryLevel) return false
        if (generation != other.generation) return false
        // Two null manufacturer arrays count as equal; null against any array, even an empty one,
        // does not.
        if (manufacturer != null) {
            if (other.manufacturer == null) return false
            if (!manufacturer.contentEquals(other.manufacturer)) return false
        } else if (other.manufacturer != null) return false
        if (sn != other.sn) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cid?.hashCode() ?: 0
        result = 31 * result + color
        result = 31 * result + size
        // A null battery state hashes like 0, but equals still tells the two apart.
        result = 31 * result + (batteryState ?: 0)
        result = 31 * result + (batteryLevel ?: 0)
        result = 31 * result + (generation ?: 0)
        // Content hash matches the contentEquals check above, so equal records give equal hashes;
        // a null array adds 0.
        result = 31 * result + (manufacturer?.contentHashCode() ?: 0)
        result = 31 * result + (sn?.hashCode() ?: 0)
        return result
    }
}
