/*
 * Decodes notification frames from a ring and sends it requests for historical sync, PPG readings,
 * finger temperature, workout mode, ECG and raw PPG streaming. onNotification dispatches on the
 * signed command byte in data[1], and handleBackPack handles acknowledgements keyed by data[2]. A
 * history sync runs in this order: requestHistoricalCount, then a count frame, then a posted
 * getHistoricalDataReal, then entry frames counted until the announced total is reached. A single
 * main-thread timeout is re-armed at each step and cleared on completion, on refusal or when it
 * fires. The listeners, one-shot callbacks and the raw-mode flag are fields shared between the
 * request methods and the notification decoder.
 */
package lib.linktop.nexring.work

import android.bluetooth.BluetoothDevice
import kotlin.math.roundToInt
import lib.linktop.nexring.MainThread
import lib.linktop.nexring.NexRingProtocol.bitsToByte
import lib.linktop.nexring.NexRingProtocol.byteToBits
import lib.linktop.nexring.NexRingProtocol.bytesToHexString
import lib.linktop.nexring.NexRingProtocol.bytesToUnsignedLe
import lib.linktop.nexring.NexRingProtocol.computeHrvFromHeartRates
import lib.linktop.nexring.NexRingProtocol.decodeChecked
import lib.linktop.nexring.NexRingProtocol.decodeStatusFields
import lib.linktop.nexring.NexRingProtocol.toByte as intToByte
import lib.linktop.nexring.NexRingProtocol.intToBytes
import lib.linktop.nexring.NexRingProtocol.logDebug
import lib.linktop.nexring.NexRingProtocol.logWarning
import lib.linktop.nexring.NexRingProtocol.packData
import lib.linktop.nexring.NexRingProtocol.packDataChunks
import lib.linktop.nexring.NexRingProtocol.parseByteValue
import lib.linktop.nexring.NexRingProtocol.parseTemperature
import lib.linktop.nexring.NexRingProtocol.unsignedIntToIntBigEndian
import lib.linktop.nexring.api.ECGResult
import lib.linktop.nexring.api.HealthApi
import lib.linktop.nexring.api.OnECGMeasurementListener
import lib.linktop.nexring.api.OnPPGReadingsListener
import lib.linktop.nexring.api.toClockSourceBytes
import lib.linktop.nexring.api.toSampleRateBytes
import lib.linktop.nexring.util.Algo

/**
 * Each alias is already a nullable function type, so a field declared with an extra question mark
 * is still just a nullable function.
 */
typealias CommandCallback = ((Int) -> Unit)?
typealias FingerTemperatureCallback = ((Double) -> Unit)?
typealias PPGDataCallback = ((Array<Int>) -> Unit)?
typealias PPGLedStatusCallback = ((Pair<Boolean, Boolean>) -> Unit)?

class HealthWorker(
    manager: RingGattManager,
) : BaseWorker(manager), HealthApi {

    // RAW_SAMPLES_END bounds the raw PPG loops to indices 2 through 17, RESPONSE_TIMEOUT_MS is the
    // allowed gap between sync steps, and MAX_SPO2_PERCENT caps decoded saturation.
    companion object {
        private const val RAW_SAMPLES_END = 18
        private const val RESPONSE_TIMEOUT_MS = 5_000L
        private const val MAX_SPO2_PERCENT = 100
    }

    private val tag = "HealthWorker"
    // The total is set from the count frame and the received counter is incremented per entry
    // frame; the entry that makes the two equal is treated as the last one.
    private var historicalPacketTotalCount = 0
    private var receivedHistoricalPacketCount = 0
    private var ppgReadingsListener: OnPPGReadingsListener? = null
    private var workCallback: WorkListener? = null
    private var ecgMeasurementListener: OnECGMeasurementListener? = null
    // Set by takePPGReadings and cleared by cancelTakePPGReadings. The command 5 acknowledgement
    // reads it when its posted block runs, not when the acknowledgement arrives.
    private var takingPpgReadings = false
    // Three bytes taken from a positive timestamp in requestHistoricalCount; null means the count
    // and fetch commands are sent with the 0x01 form instead. It is reset to null on timeout and
    // after the last entry.
    private var lastHistoricalOffset: ByteArray? = null
    private var fingerTemperatureCallback: FingerTemperatureCallback? = null
    private var ppgDataCallback: PPGDataCallback? = null
    private var ppgLedStatusCallback: PPGLedStatusCallback? = null
    // One-shot callback for the command -124 frame; it is cleared right after it is posted.
    private var pendingCommandCallback: ((Int) -> Unit)? = null

    // One Runnable instance is kept so that MainThread.removeCallbacks can find and remove the
    // same object that was posted.
    private val timeoutRunnable = Runnable { onTimeout() }

    // Three states: null means no PPG session, true means raw output and false means processed
    // output. It decides whether the -125 spo2 is null and whether -69 and -67 frames are decoded
    // at all.
    private var enableRawPPGSensorDataForTakePPGCmd: Boolean? = null

    // Two zero bytes mean no value and give null. Otherwise the bytes go to bytesToUnsignedLe in
    // swapped order, second first.
    private fun u16BigEndianOrNull(first: Byte, second: Byte): Int? {
        if (first == 0.toByte() && second == 0.toByte()) return null
        return bytesToUnsignedLe(second, first)
    }

    // Re-arms the timeout, then sends command 13. Without a stored offset the payload is 0x01
    // followed by four zeros; with one it is 0x00 followed by the offset bytes.
    private fun getHistoricalDataReal() {
        logWarning(tag, "getHistoricalDataReal")
        resetTimeout()
        val lastHistoricalOffset = this.lastHistoricalOffset
        if (lastHistoricalOffset == null) {
            writeData(packData(13, 0x01, 0x00, 0x00, 0x00, 0x00))
        } else {
            writeData(packDataChunks(13, byteArrayOf(0x00), lastHistoricalOffset))
        }
    }

    // Cancelling before posting keeps at most one pending timeout, so each call pushes the
    // deadline five seconds forward.
    private fun resetTimeout() {
        cancelTimeout()
        MainThread.postDelayed(timeoutRunnable, RESPONSE_TIMEOUT_MS)
    }

    // Keeps only positive values. For example, (72, 0, 80) gives "72,80", and (0, 0) gives null
    // because nothing was appended.
    private fun joinPositiveInts(vararg numbers: Int): String? {
        val result = StringBuilder()
        for (number in numbers) {
            if (number > 0) result.append(number).append(",")
        }
        return if (result.isNotEmpty() && result.endsWith(",")) {
            result.deleteCharAt(result.length - 1).toString()
        } else {
            null
        }
    }

    // The first byte is the low byte. The sign comes from byteToBits of the second byte at index
    // 7, and a negative magnitude is recovered by subtracting one, inverting and masking to 16
    // bits. For example, 0xFE and 0xFF build 0xFFFE, then 0xFFFD inverted and masked is 2, so the
    // result is -2.
    private fun parseSigned16Bit(vararg arr: Byte): Int {
        var data = 0
        var sign = false
        for ((idx, v) in arr.withIndex()) {
            if (idx == 1 && byteToBits(v)[7] == 1) sign = true
            data = data or ((v.toInt() and 0xFF) shl (idx * 8))
        }
        if (sign) {
            data = (data - 1).inv().and(0xFFFF)
            return -1 * data
        }
        return data
    }

    // 18位有符号计算
    private fun parseSigned18Bit(vararg arr: Byte): Int {
        var data = 0
        var sign = false
        for ((idx, v) in arr.withIndex()) {
            if (idx == 2 && byteToBits(v)[1] == 1) sign = true
            data = data or ((v.toInt() and 0xFF) shl (idx * 8))
        }
        if (sign) {
            data = (data - 1).inv().and(0x3FFFF)
            return -1 * data
        }
        return data
    }

    // Reports the timeout for the last notifying device and drops the stored offset, so the next
    // request without a timestamp starts with the 0x01 form.
    private fun onTimeout() {
        workCallback?.let { cb -> MainThread.post { cb.onSyncTimeout(deviceAddress) } }
        lastHistoricalOffset = null
        cancelTimeout()
    }

    // Overwritten on every notification. Posted callbacks read the field when they run, so they
    // see the address current at that moment.
    private var deviceAddress = ""

    // data[1] is compared as a signed Int, so -127 is the byte 0x81. Every branch indexes fixed
    // positions, up to data[18] for entry and -48 frames.
    fun onNotification(device: BluetoothDevice, data: ByteArray) {
        deviceAddress = device.address
        val command = data[1].toInt()
        // A count of zero cancels the timeout and reports neither completion nor error. A positive
        // count posts the first fetch with the default delay.
        if (command == -127) {
            // historical data count
            receivedHistoricalPacketCount = 0
            historicalPacketTotalCount = bytesToUnsignedLe(data[2], data[3])
            val totalPacks = bytesToUnsignedLe(data[4], data[5], data[6])
            val totalCommands = bytesToUnsignedLe(data[7], data[8], data[9])
            workCallback?.let { cb ->
                MainThread.post { cb.onHistoryCount(historicalPacketTotalCount, totalPacks, totalCommands) }
            }
            if (historicalPacketTotalCount > 0) {
                MainThread.postWithDefaultDelay { getHistoricalDataReal() }
            } else {
                cancelTimeout()
            }
        } else if (command == -126 || command == -111 || command == -110) {
            // historical data entry
            val statusByte = data[6]
            // Commands -111 and -110 decode status with the workout flag; -126 does not.
            val hasWorkoutFlag = command != -126

            // The indices are used below as 0 charging, 1 worn, 2 layout selector, 3 motion and 4
            // workout.
            val statusInfo = decodeStatusFields(statusByte, hasWorkoutFlag, data[8])
            val heartRate = Algo.instance.parseHr(data[7], statusInfo[3], statusInfo[4])

            var hrv = 0
            var rawHrData: String? = null
            var worn = statusInfo[1]
            val spo2: Int
            var rr: Int? = null
            // Layout 1 carries two heart-rate bytes in data[13] and data[14] and saturation in
            // data[15].
            if (statusInfo[2] == 1) {
                val d13 = data[13]
                val d14 = data[14]
                // Both heart-rate bytes must be nonzero. Otherwise rawHrData stays null and hrv
                // stays 0.
                if (d13 != 0.toByte() && d14 != 0.toByte()) {
                    val t1 = parseByteValue(d13)
                    val t2 = parseByteValue(d14)
                    // worn is cleared only when every heart rate is at least 190. The
                    // three-value branch below applies the same rule.
                    if (worn == 1 && t1 >= 190 && t2 >= 190) {
                        worn = 0
                    }
                    rawHrData = joinPositiveInts(t1, t2)
                    hrv = computeHrvFromHeartRates(rawHrData, heartRate)
                }
                val rawValue = bytesToUnsignedLe(data[15])
                // Values above 100 are clamped, so a raw 120 is stored as 100.
                spo2 = if (rawValue > MAX_SPO2_PERCENT) {
                    MAX_SPO2_PERCENT
                } else {
                    rawValue
                }
            } else {
                val bits13 = byteToBits(data[13], 8)
                logWarning(tag, "data13BitArray ${bits13.contentToString()}")
                // When bits 4..7 of data[13] are 0,1,1,1, HRV is taken from the device. data[14]
                // is the first argument, and bits 0..2 of data[13] are packed into the second. In
                // this branch spo2 is always 0.
                if (bits13[4] == 0 && bits13[5] == 1 && bits13[6] == 1 && bits13[7] == 1) {
                    // 设备算hrv
                    hrv =
                        bytesToUnsignedLe(data[14], bitsToByte(intArrayOf(bits13[0], bits13[1], bits13[2])))
                    rr = bytesToUnsignedLe(data[15])
                    logWarning(tag, "data13BitArray dev calc hrv is $hrv")
                } else {
                    // 手机hrv
                    val v1 = parseByteValue(data[13])
                    val v2 = parseByteValue(data[14])
                    val v3 = parseByteValue(data[15])
                    rawHrData = joinPositiveInts(v1, v2, v3)
                    hrv = computeHrvFromHeartRates(rawHrData, heartRate)
                    if (worn == 1 && v1 >= 190 && v2 >= 190 && v3 >= 190) {
                        worn = 0
                    }
                }
                spo2 = 0
            }

            val workout = statusInfo[4]
            // The seconds value is multiplied by the Long 1000L, so the millisecond result is
            // computed in Long and cannot overflow Int.
            val timestamp = bytesToUnsignedLe(data[2], data[3], data[4], data[5]) * 1000L
            val uuid = bytesToUnsignedLe(data[9], data[10], data[11])
            val charging = statusInfo[0]
            val batteryLevel = decodeChecked(data[12], charging)
            val motion = statusInfo[3]
            val temperature = parseTemperature(data[16])
            // Commands other than -110 scale the count by two thirds and round it. For example,
            // 300 gives 200 and 100 gives 67.
            val totalSteps = bytesToUnsignedLe(data[17], data[18]).let { raw ->
                if (command == -110) raw else ((raw * 2.0f / 3).roundToInt())
            }
            val historicalData = HistoricalData(
                timestamp, uuid, deviceAddress, charging, batteryLevel, worn, motion,
                heartRate, rawHrData, hrv, spo2, rr,
                temperature, totalSteps, workout
            )
            // The counter is incremented before the last-packet check, so entry number N completes
            // a sync that announced N packets.
            receivedHistoricalPacketCount += 1
            val isLastPacket = receivedHistoricalPacketCount == historicalPacketTotalCount
            // Each entry pushes the deadline forward; the last one then cancels it after the entry
            // is delivered.
            resetTimeout()
            // Called on the notifying thread, while the count, completion and timeout callbacks
            // are posted to the main thread.
            workCallback?.onHistoryEntry(receivedHistoricalPacketCount, historicalData)
            if (isLastPacket) {
                cancelTimeout()
                workCallback?.let { cb -> MainThread.post { cb.onSyncCompleted(deviceAddress) } }
                lastHistoricalOffset = null
            }
        } else if (command == -125) {
            // PPG readings
            val state = bytesToUnsignedLe(data[6])
            val spo2: Int? = if (enableRawPPGSensorDataForTakePPGCmd == true) {
                null
            } else {
                bytesToUnsignedLe(data[2])
            }
            val heartRate = parseByteValue(data[3])
            val hrv = bytesToUnsignedLe(data[4], data[5])
            ppgReadingsListener?.let { listener ->
                MainThread.post { listener.onCallbackPPGReadings(state, spo2, heartRate, hrv) }
            }
        } else if (command == -69) {
            // Raw green stream, decoded only in raw mode: eight two-byte samples taken from
            // indices 2 through 17.
            if (enableRawPPGSensorDataForTakePPGCmd != true) return
            var i = 2
            while (i < RAW_SAMPLES_END) {
                val green = bytesToUnsignedLe(data[i], data[i + 1])
                ppgReadingsListener?.onOutputRawData(green)
                i += 2
            }
        } else if (command == -68) {
            // no handling for this event
        } else if (command == -67) {
            // Frames arriving when no session flag is set are dropped. Each four-byte group gives
            // an IR and a red value mapped to signed 16-bit, so 65535 becomes -1. Raw mode
            // forwards only IR, so four samples are forwarded per frame.
            val isRawMode = enableRawPPGSensorDataForTakePPGCmd
            if (isRawMode != null) {
                var i = 2
                while (i < RAW_SAMPLES_END) {
                    var ir = bytesToUnsignedLe(data[i], data[i + 1])
                    if (ir >= 32768) ir -= 65536
                    var red = bytesToUnsignedLe(data[i + 2], data[i + 3])
                    if (red >= 32768) red -= 65536

                    i += 4
                    if (isRawMode) {
                        ppgReadingsListener?.onOutputRawData(ir)
                    } else {
                        ppgReadingsListener?.onOutputRawData(ir, red)
                    }
                }
            }
        } else if (command == -124) {
            // Uses the same two-thirds scaling as entry steps unless data[4] is 1. For example,
            // 150 becomes 100.
            val value = bytesToUnsignedLe(data[2], data[3]).let { raw -> if (data[4].toInt() != 1) ((raw * 2.0f / 3).roundToInt()) else raw }
            pendingCommandCallback?.let { cb -> MainThread.post { cb(value) } }
            pendingCommandCallback = null
        } else if (command == -123) {
            // realTime temperature
            val value = parseTemperature(data[2])
            // One-shot: a later frame without a new getFingerTemperature call reaches no callback.
            fingerTemperatureCallback?.let { cb -> MainThread.post { cb(value) } }
            fingerTemperatureCallback = null
        } else if (command == -108) {
            // 3-byte ECG samples
            var i = 2
            // Five 18-bit samples start at offsets 2, 5, 8, 11 and 14. data[i+2] is passed as the
            // low byte and data[i] as the high byte. They are delivered on the notifying thread,
            // not posted.
            while (i <= 14) {
                val value = parseSigned18Bit(data[i + 2], data[i + 1], data[i])
                ecgMeasurementListener?.onReceivedECGData(value)
                i += 3
            }
        } else if (command == -106) {
            // 2-byte ECG samples
            var i = 2
            // Seven 16-bit samples start at offsets 2 through 14; data[i+1] is the low byte and
            // data[i] the high byte.
            while (i <= 14) {
                val value = parseSigned16Bit(data[i + 1], data[i])
                ecgMeasurementListener?.onReceivedECGData(value)
                i += 2
            }
        } else if (command == -105) {
            // The first four bit entries of data[3] and data[13] form the arrhythmia and
            // signal-quality codes, and the upper entries are individual flags. A zero heart-rate
            // byte becomes null.
            val bits3 = byteToBits(data[3])
            val arrhythmiaBits = bits3.copyOf(4)
            val bits13 = byteToBits(data[13])
            val signalQualityBits = bits13.copyOf(4)
            val hr: Int? = if (data[2].toInt() == 0) null else bytesToUnsignedLe(data[2])
            val avgHr: Int? = if (data[14].toInt() == 0) null else bytesToUnsignedLe(data[14])
            val arrhythmia = bytesToUnsignedLe(bitsToByte(arrhythmiaBits, true))
            val isLowAmplitude = bits3[4] == 1
            val isSignificantNoise = bits3[5] == 1
            val isUnstableSignal = bits3[6] == 1
            val isNotEnoughData = bits3[7] == 1
            val rmssd = u16BigEndianOrNull(data[4], data[5])
            val sdnn = u16BigEndianOrNull(data[6], data[7])
            // 0xFF maps to -1, 0 to 100 are kept, and any other byte becomes null.
            val stress: Int? = if (data[8] == 0xFF.toByte()) {
                -1
            } else {
                val v = bytesToUnsignedLe(data[8])
                if (v in 0..100) v else null
            }
            val bmr = u16BigEndianOrNull(data[9], data[10])
            val activeCal = u16BigEndianOrNull(data[11], data[12])
            val signalQuality = bytesToUnsignedLe(bitsToByte(signalQualityBits, true))
            val isPresent = bits13[4] == 1
            val isAlive = bits13[5] == 1
            val result = ECGResult(
                hr, avgHr, arrhythmia, isLowAmplitude, isSignificantNoise, isUnstableSignal, isNotEnoughData,
                rmssd, sdnn, stress, bmr, activeCal, signalQuality, isPresent, isAlive
            )
            ecgMeasurementListener?.onReceivedECGResult(result)
        } else if (command == -104) {
            // Only the byte 0x01 counts as connected; any other value reports disconnected.
            val connected = data[2] == 0x01.toByte()
            ecgMeasurementListener?.onReceiveECGLeadStatus(connected)
        } else if (command == -48) {
            // data[18] selects the decoder for four 32-bit values. Other selector values produce
            // no callback. The data callback runs on the notifying thread.
            if (data[18] == 0.toByte()) {
                val values = arrayOf(
                    bytesToUnsignedLe(data[2], data[3], data[4], data[5]),
                    bytesToUnsignedLe(data[6], data[7], data[8], data[9]),
                    bytesToUnsignedLe(data[10], data[11], data[12], data[13]),
                    bytesToUnsignedLe(data[14], data[15], data[16], data[17]),
                )
                ppgDataCallback?.invoke(values)
            } else if (data[18] == 1.toByte()) {
                val values = arrayOf(
                    unsignedIntToIntBigEndian(data[2], data[3], data[4], data[5]),
                    unsignedIntToIntBigEndian(data[6], data[7], data[8], data[9]),
                    unsignedIntToIntBigEndian(data[10], data[11], data[12], data[13]),
                    unsignedIntToIntBigEndian(data[14], data[15], data[16], data[17])
                )
                ppgDataCallback?.invoke(values)
            }
        } else if (command == -46) {
            // Each LED flag is true only for the byte 0x01; the pair is delivered unposted.
            val ledStatus1 = data[2] == 0x01.toByte()
            val ledStatus2 = data[3] == 0x01.toByte()
            ppgLedStatusCallback?.invoke(ledStatus1 to ledStatus2)
        } else {
            logWarning(tag, "else parseData(): ${bytesToHexString(data)}")
        }
    }

    // data[2] names the acknowledged command. The superclass handler runs after every case,
    // including the unrecognised ones.
    override fun handleBackPack(data: ByteArray) {
        val cmd = data[2].toInt()
        when (cmd) {
            14 -> logDebug(tag, "send command success: CMD_CLEAR_HISTORICAL_DATA")
            12 -> logDebug(tag, "send command success: CMD_GET_HISTORICAL_DATA_COUNT")
            13 -> {
                var errorCode = data[4].toInt()
                val extra = data[5]
                // When data[4] is 1 and data[5] is positive as a signed byte, the code becomes 1
                // + data[5] + 1. For example, data[5] = 3 gives 5. Bytes 0x80 and above count as
                // negative and are not added.
                if (errorCode == 1 && extra > 0) errorCode += extra + 1
                // A positive code refuses the request, so the response timeout is cancelled.
                if (errorCode > 0) {
                    cancelTimeout()
                    workCallback?.onSyncError(errorCode)
                }
                logDebug(tag, "send command success: CMD_GET_HISTORICAL_DATA ${data[4]}, ${data[5]}")
            }
            5 -> {
                logDebug(tag, "send command success: CMD_CTL_BO")
                var errorCode = data[4].toInt()
                val extra = data[5]
                // Error codes are widened the same way as for command 13. A result of 0
                // reports start or cancel, depending on takingPpgReadings at the moment the post
                // runs.
                if (errorCode == 1 && extra > 0) errorCode += extra + 1
                ppgReadingsListener?.let { cb ->
                    MainThread.post {
                        if (errorCode == 0) {
                            if (takingPpgReadings) cb.onTakePPGReadingsStarted() else cb.onTakePPGReadingsCanceled()
                        } else {
                            cb.onTakePPGReadingsError(errorCode)
                        }
                    }
                }
            }
            32 -> {
                logDebug(tag, "send command success: CMD_SET_WORKOUT_MODE")
            }
            82 -> {
                logDebug(tag, "send command success: CMD_TOGGLE_ECG")
            }
            else -> {
                logWarning(tag, "else backPack(): ${bytesToHexString(data)}")
            }
        }
        super.handleBackPack(data)
    }

    fun setWorkCallback(callback: WorkListener?) {
        workCallback = callback
    }

    // A positive timestamp replaces the stored offset with its three-byte form. A null or
    // non-positive timestamp keeps whatever offset is already stored, and the count request is
    // sent with the same 0x01 or offset form used by the fetch.
    fun requestHistoricalCount(timestamp: Int?) {
        resetTimeout()
        if (timestamp != null && timestamp > 0) lastHistoricalOffset = intToBytes(timestamp, 3)
        val offset = lastHistoricalOffset
        if (offset == null) {
            writeData(packData(12, 0x01, 0x00, 0x00, 0x00))
        } else {
            writeData(packDataChunks(12, byteArrayOf(0x00), offset))
        }
    }

    // The callback is registered under id 14 before command 14 is sent.
    fun clearHistoricalData(callback: CommandCallback) {
        registerCallback(14, callback)
        sendCommand(14)
    }

    override fun setOnPGReadingsListener(listener: OnPPGReadingsListener?) {
        this.ppgReadingsListener = listener
    }

    // The flag is set before writing so that frames arriving right after the request are decoded
    // in the chosen mode. The second payload byte is 0x01 for processed mode and 0x00 for raw
    // mode.
    override fun takePPGReadings(rawData: Boolean) {
        enableRawPPGSensorDataForTakePPGCmd = rawData
        takingPpgReadings = true
        writeData(packData(5, 0x01, if (!rawData) 0x01 else 0x00))
    }

    // The second byte repeats the mode sent when starting. The flag is cleared only after the
    // write is queued, after which -67 and -69 frames are ignored.
    override fun cancelTakePPGReadings() {
        takingPpgReadings = false
        val rawValue = if (enableRawPPGSensorDataForTakePPGCmd != true) 0x01 else 0x00
        writeData(packData(5, 0x00, rawValue.toByte()) )
        enableRawPPGSensorDataForTakePPGCmd = null
    }

    override fun isTakingPPGReadings(): Boolean = takingPpgReadings

    override fun getFingerTemperature(callback: FingerTemperatureCallback) {
        fingerTemperatureCallback = callback
        sendCommand(7)
    }

    // The payload is 0x01, two bytes of type, two bytes of goal and one calorie flag; the start
    // and end commands share callback id 32.
    override fun startWorkoutMode(type: Int, goal: Int, enableCalorie: Boolean, callback: CommandCallback) {
        registerCallback(32, callback)
        val typeBytes = intToBytes(type, 2)
        val goalBytes = intToBytes(goal, 2)
        val calorieFlag = byteArrayOf(if (enableCalorie) 0x01 else 0x00)
        writeData(packDataChunks(32, byteArrayOf(0x01), typeBytes, goalBytes, calorieFlag))
    }

    override fun endWorkoutMode(callback: ((Int?) -> Unit)?) {
        registerCallback(32, callback)
        writeData(packData(32, 0x00))
    }

    override fun setOnECGMeasurementListener(listener: OnECGMeasurementListener?) {
        this.ecgMeasurementListener = listener
    }

    // The sample rate supplies both the rate code and the clock-source bytes; the gain and data
    // source are appended after them, following the leading 0x01.
    override fun startECG(sampleRate: Int, pgaGain: Int, dataSrc: Int, callback: CommandCallback) {
        registerCallback(82, callback)

        val rateCode = sampleRate.toSampleRateBytes()
        val clockSource = sampleRate.toClockSourceBytes()
        
        val gain = intToBytes(pgaGain)
        val source = intToBytes(dataSrc)
        
        val buffer = packDataChunks(
            82,
            byteArrayOf(0x01),
            rateCode, clockSource,
            gain, source)
        writeData(buffer)
    }

    // Registered under the same id 82 as startECG, then sends the stop payload 0x00.
    override fun endECG(callback: CommandCallback) {
        registerCallback(82, callback)
        writeData(packData(82, 0x00))
    }

    override fun startReceivePPGData(led: Int, autoAdjustBrightness: Boolean, sps: Int, callback: CommandCallback, dataCallback: PPGDataCallback, ledStatusCallback: PPGLedStatusCallback) {
        registerCallback(99, callback)
        ppgDataCallback = dataCallback
        ppgLedStatusCallback = ledStatusCallback
        val ledByte = intToByte(led)
        val zero = intToByte(0)
        val spsByte = intToByte(sps)
        val autoAdjustFlag = (if (autoAdjustBrightness) 0x01 else 0x00).toByte()
        // The payload order is 0x01, the LED, a zero byte, the brightness flag, and then the rate.
        writeData(packData(99, 0x01, ledByte, zero, autoAdjustFlag, spsByte))
    }

    // Clears the data callback before writing the stop payload, so frames still in flight reach no
    // data callback; the LED status callback is left as it is.
    override fun endReceivePPGData(callback: CommandCallback) {
        registerCallback(99, callback)
        ppgDataCallback = null
        writeData(packData(99, 0x00))
    }

    // Public so that callers outside this class can stop a pending sync timeout.
    fun cancelTimeout() = MainThread.removeCallbacks(timeoutRunnable)
}
