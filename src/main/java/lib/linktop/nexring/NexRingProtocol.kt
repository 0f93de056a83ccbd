/*
 * Defines the ring's 20-byte BLE frame and the byte, bit and hex conversions used around it. A
 * frame starts with 0xFE (stored as -2), has a command byte at index 1 and payload from index 2,
 * and ends with an XOR checksum at index 19. packData, packCommand and packDataChunks build frames
 * and isValidFrame checks them, and all of them go through checksum. The remaining helpers convert
 * between little- or big-endian bytes, bit arrays, hex strings and decoded readings such as
 * temperature and HRV.
 */
package lib.linktop.nexring

import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object NexRingProtocol {
    /**
     * Both UUIDs are 16-bit values expanded onto the Bluetooth base UUID.
     */
    val CHARACTERISTIC_UUID: UUID = UUID.fromString("000066fe-0000-1000-8000-00805f9b34fb")
    val PRIMARY_SERVICE_UUID: UUID = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb")

    fun getPrimaryServiceUuid(): UUID {
        return PRIMARY_SERVICE_UUID
    }

    fun getCharacteristicUuid(): UUID {
        return CHARACTERISTIC_UUID
    }

    // XOR of the first 19 bytes of a frame; the result is stored in byte 19
    fun checksum(frame: ByteArray): Int {
        var r = 0
        // Reads indices 0..18 only, so the array needs at least 19 bytes, and byte 19 never feeds
        // into its own checksum.
        for (i in 0 until 19) {
            r = r xor (frame[i].toInt() and 0xFF)
        }
        return r
    }

    fun isValidFrame(frame: ByteArray?): Boolean {
        // -2 is 0xFE as a signed byte, and the size test runs first so checksum never indexes a
        // short array.
        if (frame == null || frame.size != 20 || frame[0].toInt() != -2) {
            return false
        }
        // Both sides are masked to 0..255, so a checksum above 127 still matches its signed stored
        // byte.
        return checksum(frame) == (frame[19].toInt() and 0xFF)
    }

    // Frame layout: 0xFE header, command byte, payload, checksum in the last of 20 bytes
    fun packData(command: Byte, vararg payload: Byte): ByteArray {
        val data = ByteArray(20)
        data[0] = -2
        data[1] = command
        if (payload.isNotEmpty()) {
            // Payload must fit in indices 2..18, so at most 17 bytes: an 18th byte lands on index
            // 19 and is overwritten by the checksum, and anything longer makes arraycopy throw.
            System.arraycopy(payload, 0, data, 2, payload.size)
        }
        // Computed only after every byte is in place; unused payload bytes stay zero and leave the
        // XOR unchanged.
        data[19] = checksum(data).toByte()
        logInfo("Protocol", "packData: " + bytesToHexString(data))
        return data
    }

    /**
     * Same frame as packData with an empty payload; the checksum is just 0xFE xor command.
     */
    fun packCommand(command: Byte): ByteArray {
        val frame = ByteArray(20)
        frame[0] = -2
        frame[1] = command
        frame[19] = checksum(frame).toByte()
        logInfo("Protocol", "packData2: " + bytesToHexString(frame))
        return frame
    }

    fun packDataChunks(command: Byte, vararg byteArrays: ByteArray): ByteArray {
        var offset = 2
        val result = ByteArray(20)
        result[0] = -2
        result[1] = command
        for (chunk in byteArrays) {
            // Chunks are placed back to back, so chunks of 2 and 4 bytes fill indices 2..3 and
            // 4..7, and their combined size has the same 17-byte limit as packData.
            System.arraycopy(chunk, 0, result, offset, chunk.size)
            offset += chunk.size
        }
        result[19] = checksum(result).toByte()
        logInfo("Protocol", "packData2: " + bytesToHexString(result))
        return result
    }

    fun intToBytes(num: Int, size: Int = 1): ByteArray {
        val result = ByteArray(size)
        for (i in 0 until size) {
            // Little-endian, with bits beyond size*8 dropped: intToBytes(0x1234, 2) gives [0x34,
            // 0x12], and intToBytes(0x1234) gives [0x34].
            result[i] = ((num shr (i * 8)) and 255).toByte()
        }
        return result
    }

    fun bytesToUnsignedLe(vararg bytes: Byte): Int {
        var result = 0
        for (i in bytes.indices) {
            // Each byte is masked before shifting, so (0x34, 0x12) gives 0x1234 = 4660 with no
            // sign spreading.
            result = result or ((bytes[i].toInt() and 0xFF) shl (i * 8))
        }
        return result
    }

    /**
     * Big-endian: (0x00, 0x01, 0x02, 0x03) gives 0x010203. Four bytes with the top bit set yield a
     * negative Int.
     */
    fun unsignedIntToIntBigEndian(vararg bytes: Byte): Int {
        var result = 0
        for (b in bytes) {
            result = (result shl 8) or (b.toInt() and 0xFF)
        }
        return result
    }

    // Only the first byte is taken unsigned; the following bytes keep their sign
    fun bytesToIntLe(vararg bytes: Byte): Int {
        // Throws on an empty argument list; e.g. (0x00, 0xFF) gives -256, not 65280, because the
        // second byte is sign-extended before the shift.
        var result: Int = bytes[0].toInt() and 0xFF
        for (i in 1 until bytes.size) {
            result = result or (bytes[i].toInt() shl (i * 8))
        }
        return result
    }

    fun toByte(integer: Int?): Byte {
        if (integer == null) {
            return 0
        }
        // Keeps only the low 8 bits: 300 becomes 44, and null becomes 0.
        return (integer and 255).toByte()
    }

    fun byteToBits(b: Byte, bitCount: Int = 8): IntArray {
        val result = IntArray(bitCount)
        for (i in 0 until bitCount) {
            // Index 0 holds the least significant bit: 0x05 gives [1, 0, 1, 0, 0, 0, 0, 0].
            result[i] = (b.toInt() shr i) and 1
        }
        return result
    }

    /**
     * By default bits[0] is the most significant bit, and reverse = true makes it the least, so
     * [1, 0, 0] gives 4 normally and 1 reversed, and bitsToByte(byteToBits(b), true) rebuilds b.
     */
    fun bitsToByte(bits: IntArray, reverse: Boolean = false): Byte {
        var byteValue = 0

        if (reverse) {
            for ((index, bit) in bits.withIndex()) {
                byteValue = byteValue or (bit shl index)
            }
        } else {
            for ((index, bit) in bits.withIndex()) {
                byteValue = byteValue or (bit shl (bits.size - 1 - index))
            }
        }
        return byteValue.toByte()
    }

    fun bitsToInt(vararg bits: Int): Int {
        var sum = 0.0
        for (i in bits.indices) {
            // bits[0] is weighted 1, so (1, 0, 1) gives 5.
            sum += 2.0.pow(i) * bits[i]
        }
        return sum.toInt()
    }

    /**
     * Returns [bit7, bit6, bit5, value, flag]; with withFlag, bit 4 becomes the flag and value has
     * 12 bits, otherwise value has 13 bits; e.g. b = 0x13 and lowByte = 0x20 give 3*256+32 = 800
     * with flag 1, or 19*256+32 = 4896 without.
     */
    fun decodeStatusFields(b: Byte, withFlag: Boolean, lowByte: Byte): IntArray {
        var flag = 0
        val bits = byteToBits(b, 8)
        val highBits = if (withFlag) {
            flag = bits[4]
            bitsToInt(bits[0], bits[1], bits[2], bits[3]) shl 8
        } else {
            bitsToInt(bits[0], bits[1], bits[2], bits[3], bits[4]) shl 8
        }
        return intArrayOf(
            bits[7],
            bits[6],
            bits[5],
            highBits + bytesToUnsignedLe(lowByte),
            flag
        )
    }

    fun parseByteValue(b: Byte): Int {
        // 0xFF marks an absent reading and maps to 0, so valid results lie in 0..254.
        return if (b == (-1).toByte()) 0 else bytesToUnsignedLe(b)
    }

    fun parseTemperature(b: Byte): Double {
        if (b == (-1).toByte()) {
            return 0.0
        }
        val data = bytesToUnsignedLe(b)
        // Raw 0 and 0xFF both give 0.0; otherwise raw 154 gives (154+200)/10 = 35.4, so the range
        // is 20.1..45.4.
        return if (data > 0) ((data + 200).toDouble() / 10.0) else data.toDouble()
    }

    /**
     * Produces lowercase text such as "[0x0a, 0xff]", and an empty string for null or empty input.
     */
    fun bytesToHexString(bytes: ByteArray?): String {
        if (bytes != null && bytes.isNotEmpty()) {
            val length = bytes.size
            val stringBuilder = StringBuilder()
            for (i in 0 until length) {
                val b = bytes[i]
                if (i == 0) {
                    stringBuilder.append("[")
                }
                val hex = byteToHex(b, true)
                if (hex.length <= 1) {
                    stringBuilder.append("0x0").append(hex)
                } else {
                    stringBuilder.append("0x").append(hex)
                }
                if (i < length - 1) {
                    stringBuilder.append(", ")
                } else {
                    stringBuilder.append("]")
                }
            }
            return stringBuilder.toString()
        }
        return ""
    }

    fun byteToHex(b: Byte, padZero: Boolean): String {
        // Masking first avoids negative hex, so -1 gives "ff", and 10 gives "0a" when padded.
        var hexString = (b.toInt() and 0xFF).toString(16)
        if (padZero && hexString.length <= 1) {
            hexString = "0$hexString"
        }
        return hexString
    }

    fun joinHex(bytes: ByteArray, symbol: String, padZero: Boolean): String {
        val stringBuilder = StringBuilder()
        for (b in bytes) {
            stringBuilder.append(byteToHex(b, padZero)).append(symbol)
        }
        // Removes only the final character, so a multi-character symbol leaves part of itself
        // behind, and an empty array makes deleteCharAt(-1) throw.
        stringBuilder.deleteCharAt(stringBuilder.length - 1)
        // Upper-cased in a fixed locale, e.g. [0x0A, 0xFF] with ":" gives "0A:FF".
        return stringBuilder.toString().uppercase(Locale.US)
    }

    fun logDebug(tag: String, msg: String) {

    }

    fun logInfo(tag: String, msg: String) {

    }

    fun logWarning(tag: String, msg: String) {

    }

    fun logError(tag: String, msg: String, e: Throwable) {

    }

    // Returns -1 for missing input, 0 when the mean heart rate is not within heartRate +/- 1
    fun computeHrvFromHeartRates(heartRates: String?, heartRate: Int): Int {
        val str = heartRates ?: return -1
        if (str.isNotEmpty() && str.contains(",")) {
            val split = str.split(",")
            val size = split.size.toDouble()
            var sum = 0.0
            var hrvSum = 0.0
            var previousIntervalMs: Double? = null
            for (index in split.indices) {
                // Input is comma-separated bpm values; a non-numeric entry makes toInt throw.
                val bpm = split[index].toInt()
                // Each bpm becomes a beat interval in ms, and squared differences of successive
                // intervals are summed.
                val intervalMs = 60000.0 / bpm.toDouble()
                sum += bpm.toDouble()
                previousIntervalMs?.let {
                    hrvSum += (intervalMs - it).pow(2.0)
                }

                previousIntervalMs = intervalMs
            }
            // Root mean square of successive differences: "60,75" gives intervals 1000 and 800, so
            // sqrt(40000/1) = 200, returned because the mean of 67.5 lies within 66..68 when
            // heartRate is 67.
            val hrvAverage = hrvSum / (size - 1)
            val currentBpmAverage = sum / size
            return if (currentBpmAverage < heartRate - 1 || currentBpmAverage > heartRate + 1) {
                0
            } else {
                sqrt(hrvAverage).roundToInt()
            }
        }
        // A string without a comma, including a single value, also gives -1.
        return -1
    }

    fun padLeft(s: String?, i: Int): String? {
        if (s == null) {
            return null
        }
        var str = s
        // Prepends zeros until the length reaches i: ("7", 3) gives "007", and longer strings are
        // returned unchanged.
        while (str!!.length < i) {
            val stringBuffer = StringBuffer()
            stringBuffer.append("0").append(str)
            str = stringBuffer.toString()
        }
        return str
    }

    fun hexToBytes(s: String?): ByteArray {
        val arr = ByteArray(8)
        for (i in 0..7) {
            arr[i] = 0
        }
        // Only an exact 16-character string is parsed; any other length leaves eight zero bytes,
        // and a non-hex pair makes toInt(16) throw.
        if (s != null && s.isNotEmpty() && s.length == 16) {
            for (i in 0..7) {
                val offset = i * 2
                val substring = s.substring(offset, offset + 2)
                arr[i] = substring.toInt(16).toByte()
            }
        }
        return arr
    }

    // Bit 7 must equal topBit; the low 7 bits are then returned as a number
    fun decodeChecked(b: Byte, topBit: Int): Int? {
        // Example: 0x85 with topBit = 1 gives 5; with topBit = 0 gives null.
        val bits = byteToBits(b)
        if (bits[7] == topBit) {
            // Bits are listed from 6 down to 0 because bitsToByte without reverse treats the first
            // entry as most significant, which rebuilds the low 7 bits in place.
            val array = intArrayOf(
                bits[6], bits[5], bits[4], bits[3],
                bits[2], bits[1], bits[0]
            )
            return bitsToByte(array).toInt() and 0xFF
        } else {
            return null
        }
    }

}
