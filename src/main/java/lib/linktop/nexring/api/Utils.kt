/*
 * Parses BLE advertisement scan records and converts raw ECG samples to voltage; no function keeps
 * state. One function walks the length-type advertising structures looking for the OTA service
 * UUID. Another reads fixed byte offsets into a ScanRecordInfo, choosing between two layouts by
 * whether a matching manufacturer field sits at offsets 10 to 12.
 */
package lib.linktop.nexring.api

import lib.linktop.nexring.NexRingProtocol
import lib.linktop.nexring.ota.OtaUuids
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Once a UUID list entry equals OtaUuids.serviceUuid() the result stays true, but the outer loop
 * keeps walking structures until it hits a zero length, two or fewer remaining bytes, or an
 * overrunning length.
 */
fun ByteArray.matchFromAdvertisementData(): Boolean {
    var matched = false
    val bb = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
    while (bb.remaining() > 2) {
        // Masking reads the length as unsigned, so 0x80 gives 128 rather than -128.
        val length = bb.get().toInt() and 0xFF
        // Considered as the end of telegraph.
        if (length == 0) {
            break
        }

        val dataType = bb.get().toInt() and 0xFF
        // Bytes of this field left after the type byte.
        var len = length - 1

        when (dataType) {
            0x02, 0x03 -> {
                // Partial or complete list of 16-bit UUIDs.
                while (len >= 2 && bb.remaining() >= 2) {
                    val uuid16 = bb.short
                    // The 16-bit value is placed into the Bluetooth base UUID; a negative Short
                    // such as 0xFE59 formats as 0000fe59.
                    val uuid = String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)
                    if (uuid == OtaUuids.serviceUuid().toString()) {
                        matched = true
                        break
                    }
                    len -= 2
                }
            }

            0x06, 0x07 -> {
                // Partial or complete list of 128-bit UUIDs.
                while (len >= 16 && bb.remaining() >= 16) {
                    // 128-bit UUIDs are carried little-endian, so the low half is read before the
                    // high half.
                    val lsb = bb.getLong()
                    val msb = bb.getLong()
                    val check = UUID(msb, lsb).toString()
                    if (check == OtaUuids.serviceUuid().toString()) {
                        matched = true
                        break
                    }
                    len -= 16
                }
            }
        }
        // Stops instead of moving the position past the limit, which would throw.
        if (len > bb.remaining()) {
            // No more data.
            break
        }
        // Skips whatever this field has left: the whole payload for unhandled types, or unread
        // UUID bytes.
        bb.position(bb.position() + len)
    }
    return matched
}

/**
 * Uses offsets 15 and 16, the non-manufacturer layout of parseScanRecord; the manufacturer layout
 * keeps color and size at 19 and 20.
 */
@Deprecated("Use parseScanRecord() instead.", ReplaceWith("parseScanRecord()"))
fun ByteArray.toColorSize() =
    NexRingProtocol.bytesToUnsignedLe(this[15]) to NexRingProtocol.bytesToUnsignedLe(this[16])

// Manufacturer-specific data (0xFF) with company id 0x0DA5 or 0x0DAD.
private fun ByteArray.matchManufacturer(): ByteArray? {
    // Byte 10 must be the 0xFF type and bytes 11 and 12 the company id, low byte first; the
    // returned pair keeps that order.
    if (this[10] == 0xff.toByte()) {
        val b1 = this[11]
        val b2 = this[12]
        if (b1 == 0xa5.toByte() && b2 == 0x0d.toByte() || b1 == 0xad.toByte() && b2 == 0x0d.toByte()) {
            return byteArrayOf(b1, b2)
        }
    }
    return null
}

/**
 * With a manufacturer match this reads up to offset 28, so shorter arrays throw
 * ArrayIndexOutOfBoundsException.
 */
fun ByteArray.parseScanRecord(): ScanRecordInfo {
    val manufacturerData = matchManufacturer()
    if (manufacturerData != null) {
        val color = NexRingProtocol.bytesToUnsignedLe(this[19])
        val size = NexRingProtocol.bytesToUnsignedLe(this[20])
        val statusBits = NexRingProtocol.byteToBits(this[21])
        // Element 7 of the bit array is the low-battery flag, and elements 6 down to 0 are
        // repacked into the level.
        val batteryIsLow = statusBits[7]

        val batteryLevel = NexRingProtocol.bytesToUnsignedLe(
            NexRingProtocol.bitsToByte(
                intArrayOf(
                    statusBits[6], statusBits[5], statusBits[4], statusBits[3],
                    statusBits[2], statusBits[1], statusBits[0]
                )
            )
        )

        val versionBits = NexRingProtocol.byteToBits(this[22])
        val hardwareVersion = NexRingProtocol.bytesToUnsignedLe(
            NexRingProtocol.bitsToByte(
                intArrayOf(
                    versionBits[3], versionBits[2], versionBits[1], versionBits[0],
                )
            )
        )

        val deviceIdBytes = ByteArray(6)
        System.arraycopy(this, 23, deviceIdBytes, 0, 6)
        val deviceIdHex = buildString {
            for (deviceIdByte in deviceIdBytes) {
                append(NexRingProtocol.byteToHex(deviceIdByte, true))
            }
        }

        // Swapping the stored pair prints the id high byte first, e.g. stored a5 0d reads as
        // 0x0DA5.
        return ScanRecordInfo(
            "0x${NexRingProtocol.byteToHex(manufacturerData[1], true).uppercase()}${
                NexRingProtocol.byteToHex(
                    manufacturerData[0],
                    true
                ).uppercase()
            }",
            color,
            size,
            batteryIsLow,
            batteryLevel,
            hardwareVersion,
            manufacturerData,
            deviceIdHex.trimStart('0')
        )
    } else {
        val color = NexRingProtocol.bytesToUnsignedLe(this[15])
        val size = NexRingProtocol.bytesToUnsignedLe(this[16])

        var batteryIsLow: Int? = null
        var batteryLevel: Int? = null
        var hardwareVersion: Int? = null
        // Battery and hardware fields are read only when byte 9 is 0x09 and byte 10 is 0xFF;
        // otherwise they stay null.
        if (this[9] == 0x09.toByte() && this[10] == 0xff.toByte()) {
            val statusBits = NexRingProtocol.byteToBits(this[17])
            batteryIsLow = statusBits[7]

            batteryLevel = NexRingProtocol.bytesToUnsignedLe(
                NexRingProtocol.bitsToByte(
                    intArrayOf(
                        statusBits[6], statusBits[5], statusBits[4], statusBits[3],
                        statusBits[2], statusBits[1], statusBits[0]
                    )
                )
            )

            val versionBits = NexRingProtocol.byteToBits(this[18])
            hardwareVersion = NexRingProtocol.bytesToUnsignedLe(
                NexRingProtocol.bitsToByte(
                    intArrayOf(
                        versionBits[3], versionBits[2], versionBits[1], versionBits[0],
                    )
                )
            )
        }
        return ScanRecordInfo(
            null, color, size, batteryIsLow, batteryLevel, hardwareVersion
        )
    }
}

fun Int.toECGVoltage(dataSrc: Int, pgaGain: Int): Float {
    return if (dataSrc == ECG_DATA_SRC_FILTERED_WITH_RESULT) {
        this / 1000f
    } else {
        // An unrecognised gain maps to null, and then the raw sample is returned unscaled.
        val gain = when (pgaGain) {
            PGA_GAIN_1VV -> 1
            PGA_GAIN_2VV -> 2
            PGA_GAIN_4VV -> 4
            PGA_GAIN_8VV -> 8
            PGA_GAIN_16VV -> 16
            else -> null
        }
        if (gain == null) {
            this.toFloat()
        } else {
            // Example: 2621440 at gain 1 gives 1000f * 2621440 / 2621440 = 1000, and at gain 8
            // gives 125.
            1000f * this / (gain * 131072 * 20)
        }
    }
}
