/*
 * Reads and writes the ring's time, health-measurement, PPG and SpO2 settings over the shared
 * command channel. Setters register a per-command callback in the base map, and handleBackPack
 * fires it once when the ring acknowledges the command. Getters each keep one pending callback,
 * which onNotification answers when a -120 or -113 reply arrives. The -113 reply to command 61
 * serves both the duration getter and the SpO2 getter. It also caches the three 4-byte heart-rate
 * parameters that setHealthMeasurementDuration writes back, so calling a command-61 getter first
 * preserves them; before any reply they are sent as zeros.
 */
package lib.linktop.nexring.work

import android.bluetooth.BluetoothDevice
import java.util.Calendar
import lib.linktop.nexring.MainThread
import lib.linktop.nexring.NexRingProtocol
import lib.linktop.nexring.api.SettingsApi

class SettingsWorker(manager: RingGattManager) : BaseWorker(manager), SettingsApi {

    //<editor-fold desc="Purpose">
    private var logTag = "SettingsWorker"
    /**
     * Each getter holds one pending callback: calling it again before the reply replaces the
     * earlier callback, and the reply clears it so it fires only once.
     */
    private var durationCallback: ((Int) -> Unit)? = null
    private var ppgCallback: ((Pair<Boolean, Int>) -> Unit)? = null
    private var spoCallback: ((Pair<Boolean, Int>) -> Unit)? = null
    //</editor-fold>
    //<editor-fold desc="Internal">
    private var hrParamA = 0
    private var hrParamB = 0
    private var hrParamC = 0

    fun onNotification(device: BluetoothDevice, data: ByteArray) {
        // PPG parameters reply
        if (data[1] == (-120).toByte()) {
            // Byte 17 holds the sampling-rate code and byte 18 the raw-output flag, which is true
            // only when it equals 1.
            var samplingRateCode: Int = NexRingProtocol.bytesToUnsignedLe(data[17])
            // A code of 0 is reported as 1.
            if (samplingRateCode == 0) {
                samplingRateCode = 1
            }
            val outputRawData = (data[18] == 1.toByte())
            ppgCallback?.let { MainThread.post { it(Pair(outputRawData, samplingRateCode)) } }
            ppgCallback = null
            return
        }
        // health monitor settings reply
        if (data[1] == (-113).toByte()) {
            // One reply answers whichever of the duration and SpO2 callbacks are pending, because
            // both getters send command 61.
            val duration = NexRingProtocol.bytesToUnsignedLe(data[2])
            // These values are cached so that setHealthMeasurementDuration can resend them
            // alongside a new duration.
            hrParamA = NexRingProtocol.bytesToUnsignedLe(data[3], data[4], data[5], data[6])
            hrParamB = NexRingProtocol.bytesToUnsignedLe(data[7], data[8], data[9], data[10])
            hrParamC = NexRingProtocol.bytesToUnsignedLe(data[11], data[12], data[13], data[14])
            durationCallback?.let { MainThread.post { it(duration) } }
            durationCallback = null
            // Bytes 15–16 are combined into one unsigned interval value.
            val interval = NexRingProtocol.bytesToUnsignedLe(data[15], data[16])
            val on = (data[17] == 1.toByte())
            spoCallback?.let { MainThread.post { it(Pair(on, interval)) } }
            spoCallback = null
            return
        }
    }
    //</editor-fold>
    //<editor-fold desc="Listeners">
    override fun handleBackPack(data: ByteArray) {
        // Logs the acknowledged command and always hands on to the base class, so any registered
        // callback still fires. Command 3 from setSpoMeasurementParam falls into the unknown
        // branch but still gets its callback.
        val cmd = data[2]
        if (cmd == 4.toByte()) {
            NexRingProtocol.logDebug(logTag, "send command success: CMD_TIMESTAMP_SYNC")
        } else if (cmd == 61.toByte()) {
            NexRingProtocol.logDebug(logTag, "send command success: CMD_GET_DEVICE_INFO_5")
        } else if (cmd == 60.toByte()) {
            NexRingProtocol.logDebug(logTag, "send command success: CMD_SET_HR_MEASURE_PARAM")
        } else if (cmd == 22.toByte()) {
            NexRingProtocol.logDebug(logTag, "send command success: CMD_SET_PPG_PARAM")
        } else {
            NexRingProtocol.logDebug(logTag, "unknown back pack ${NexRingProtocol.bytesToHexString(data)}")
        }
        super.handleBackPack(data)
    }
    //</editor-fold>
    //<editor-fold desc="API">
    override fun timestampSync(timestamp: Long, callback: ((Int) -> Unit)?) {
        // timestamp sync
        registerCallback(4, callback)
        // The date fields come from a default-zone Calendar. Calendar.MONTH counts from 0, hence
        // the +1, so January is sent as 1.
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Byte = (calendar.get(Calendar.MONTH) + 1).toByte()
        val day: Byte = calendar.get(Calendar.DAY_OF_MONTH).toByte()
        val hour: Byte = calendar.get(Calendar.HOUR_OF_DAY).toByte()
        val minute: Byte = calendar.get(Calendar.MINUTE).toByte()
        val second: Byte = calendar.get(Calendar.SECOND).toByte()
        // The year is the only two-byte field; the remaining fields are single bytes, in the order
        // month, day, hour, minute, second.
        val yearBytes = NexRingProtocol.intToBytes(year, 2)
        val dateBytes = byteArrayOf(yearBytes[0], yearBytes[1], month, day, hour, minute, second)
        NexRingProtocol.logDebug(logTag, "date:$year-$month-$day ${hour}:${minute}:${second}, ${NexRingProtocol.bytesToHexString(dateBytes)}")
        // The payload is the epoch seconds in 4 bytes (for example, 12,345 ms gives 12), followed
        // by the 7 date bytes. Seconds beyond Int range keep only their low 32 bits after toInt.
        val result = NexRingProtocol.packDataChunks(4, NexRingProtocol.intToBytes((timestamp / 1000).toInt(), 4), dateBytes)
        writeData(result)
    }

    override fun getHealthMeasurementDuration(callback: ((Int) -> Unit)?) {
        durationCallback = callback
        // device info 5 holds the health monitor settings
        sendCommand(61)
    }

    override fun setHealthMeasurementDuration(duration: Int, callback: ((Int) -> Unit)?) {
        var duration = duration
        // The duration is clamped to 10..180: 5 becomes 10, 200 becomes 180, and 60 stays
        // unchanged.
        if (duration < 10) {
            duration = 10
        } else if (duration > 180) {
            duration = 180
        }
        // set health monitor settings
        registerCallback(60, callback)
        val durationBytes = NexRingProtocol.intToBytes(duration)
        // These carry the values cached from the last -113 reply, or 0 if no such reply has
        // arrived yet.
        val bytesA = NexRingProtocol.intToBytes(hrParamA, 4)
        val bytesB = NexRingProtocol.intToBytes(hrParamB, 4)
        val bytesC = NexRingProtocol.intToBytes(hrParamC, 4)
        val packet: ByteArray = NexRingProtocol.packDataChunks(60, durationBytes, bytesA, bytesB, bytesC)
        writeData(packet)
    }

    override fun getPPGParams(callback: ((Pair<Boolean, Int>) -> Unit)?) {
        ppgCallback = callback
        // query PPG parameters
        sendCommand(16)
    }

    override fun setPPGParams(outputRawData: Boolean, samplingRateCode: Int, callback: ((Int) -> Unit)?) {
        // set PPG parameters
        registerCallback(22, callback)
        val rateBytes: ByteArray = NexRingProtocol.intToBytes(samplingRateCode)
        // The raw-output flag is sent as 1 or 0, matching how the -120 reply reports it.
        val rawBytes: ByteArray = NexRingProtocol.intToBytes(if (outputRawData) 1 else 0)
        val packets = NexRingProtocol.packDataChunks(22, rateBytes, rawBytes)
        writeData(packets)
    }

    override fun getSpoMeasurementParam(callback: ((Pair<Boolean, Int>) -> Unit)?) {
        spoCallback = callback
        // device info 5 holds the SpO2 measurement settings
        sendCommand(61)
    }

    override fun setSpoMeasurementParam(on: Boolean, interval: Int, callback: ((Int) -> Unit)?) {
        // set SpO2 measurement parameters
        registerCallback(3, callback)
        val onBytes: ByteArray = NexRingProtocol.intToBytes(if (on) 1 else 0)
        // Eight zero bytes sit between the on/off flag and the 2-byte interval.
        val zeroBytes = ByteArray(8)
        // The interval goes out in 2 bytes, the same width the -113 reply reads it back from at
        // bytes 15–16.
        val intervalBytes: ByteArray = NexRingProtocol.intToBytes(interval, 2)
        val packets = NexRingProtocol.packDataChunks(3, onBytes, zeroBytes, intervalBytes)
        writeData(packets)
    }
    //</editor-fold>
}
