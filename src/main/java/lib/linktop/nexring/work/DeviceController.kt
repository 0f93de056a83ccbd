package lib.linktop.nexring.work

import android.bluetooth.BluetoothDevice
import lib.linktop.nexring.MainThread
import lib.linktop.nexring.NexRingProtocol
import lib.linktop.nexring.api.BATTERY_STATE_CHARGING
import lib.linktop.nexring.api.BATTERY_STATE_DISCHARGING
import lib.linktop.nexring.api.BatteryInfo
import lib.linktop.nexring.api.CHARGING_MODE_UNKNOWN
import lib.linktop.nexring.api.DeviceApi
import lib.linktop.nexring.api.DeviceInfo

/**
 * The ring's device commands. Byte positions are those of the 20-byte frame:
 * - 8 bind, 9 unbind: the ack's result (0 is success).
 * - 10 bind state: the ack's result byte is 1 when the ring is bound.
 * - 15 device info 1, answered by 0x87: [2] colour, [3] size, [4] model, [5..10] Bluetooth address,
 *   [11] [12] firmware major and minor, [13] OEM status (read by SecurityWorker), [14] firmware
 *   patch, [15] charging mode (0xFF unknown), [16] generation (0 none), [17] bit 0 workout mode,
 *   bit 1 ECG.
 * - 16 device info 2, answered by 0x88: [2..9] serial number, [10..16] cat in ASCII, zero padded,
 *   [17] [18] PPG parameters (read by SettingsWorker).
 * - 17 battery, answered by 0x86: [2..3] voltage in mV, [4] 1 while charging.
 * - 20 power: payload 0x01 reboots, 0x00 shuts down.   21 factory reset.
 */
class DeviceController(manager: RingGattManager) : BaseWorker(manager), DeviceApi {
    private val logTag = "DeviceController"
    private var batteryInfo: BatteryInfo? = null
    private var batteryInfoCallback: ((BatteryInfo) -> Unit)? = null
    private var deviceInfoCallback: ((DeviceInfo) -> Unit)? = null
    private var deviceInfoPart1: ByteArray? = null
    private var snCallback: ((String) -> Unit)? = null

    fun setBatteryInfoCallback(callback: ((BatteryInfo) -> Unit)?) {
        batteryInfoCallback = callback
    }

    /** The last battery info read; its level decides how the next charging voltage is read. */
    fun setBatteryInfo(info: BatteryInfo?) {
        batteryInfo = info
    }

    override fun bind(result: ((Int) -> Unit)?) {
        registerCallback(8, result)
        sendCommand(8)
    }

    override fun getBindState(result: ((Boolean) -> Unit)?) {
        registerCallback(10, result?.let { callback -> { state: Int -> callback(state == 1) } })
        sendCommand(10)
    }

    override fun unbind(result: ((Int) -> Unit)?) {
        registerCallback(9, result)
        sendCommand(9)
    }

    override fun getBatteryInfo(result: ((BatteryInfo) -> Unit)?) {
        batteryInfoCallback = result
        sendCommand(17)
    }

    /** Asks for device info 1, then on its reply for device info 2. */
    override fun getDeviceInfo(result: ((DeviceInfo) -> Unit)?) {
        deviceInfoCallback = result
        deviceInfoPart1 = null
        sendCommand(15)
    }

    override fun getSN(result: ((String) -> Unit)?) {
        snCallback = result
        sendCommand(16)
    }

    override fun reboot() {
        writeData(NexRingProtocol.packData(20, 0x01))
    }

    override fun factoryReset() {
        sendCommand(21)
    }

    override fun shutdown() {
        writeData(NexRingProtocol.packData(20, 0x00))
    }

    fun onNotification(device: BluetoothDevice, data: ByteArray) {
        when (data[1]) {
            (-122).toByte() -> {
                val voltage = NexRingProtocol.bytesToUnsignedLe(data[2], data[3])
                val charging = data[4] == 1.toByte()
                // A charging ring reads high, so its voltage is lowered unless the last level was
                // already over 50.
                val level = BatteryDischargeTable.dischargeLevelAdjusted(
                    voltage, charging, (batteryInfo?.level ?: 0) > 50
                )
                val info = BatteryInfo(
                    voltage, level, if (charging) BATTERY_STATE_CHARGING else BATTERY_STATE_DISCHARGING
                )
                batteryInfo = info
                batteryInfoCallback?.let { callback -> MainThread.post { callback(info) } }
                batteryInfoCallback = null
            }
            (-121).toByte() -> {
                // Also the reply to SecurityWorker's status query: kept only while device info is asked.
                if (deviceInfoCallback != null) {
                    deviceInfoPart1 = data.copyOf()
                    sendCommand(16)
                }
            }
            (-120).toByte() -> {
                val sn = (2..9).joinToString("") { NexRingProtocol.byteToHex(data[it], true) }
                    .trimStart('0').uppercase()
                snCallback?.let { callback -> MainThread.post { callback(sn) } }
                snCallback = null
                val part1 = deviceInfoPart1 ?: return
                val callback = deviceInfoCallback ?: return
                val info = toDeviceInfo(part1, data)
                MainThread.post { callback(info) }
                deviceInfoCallback = null
                deviceInfoPart1 = null
            }
            else -> NexRingProtocol.logWarning(logTag, "unknown ${NexRingProtocol.bytesToHexString(data)}")
        }
    }

    private fun toDeviceInfo(part1: ByteArray, part2: ByteArray): DeviceInfo {
        val chargingMode = NexRingProtocol.bytesToUnsignedLe(part1[15])
        val generation = NexRingProtocol.bytesToUnsignedLe(part1[16])
        val features = NexRingProtocol.byteToBits(part1[17])
        val cat = String(part2.copyOfRange(10, 17), Charsets.US_ASCII).trimEnd('\u0000')
        return DeviceInfo(
            productColor = NexRingProtocol.bytesToUnsignedLe(part1[2]),
            productSize = NexRingProtocol.bytesToUnsignedLe(part1[3]),
            productModel = part1[4],
            bluetoothAddress = NexRingProtocol.joinHex(part1.copyOfRange(5, 11), ":", true),
            firmwareVersion = "${part1[11].toInt() and 0xFF}.${part1[12].toInt() and 0xFF}.${part1[14].toInt() and 0xFF}",
            chargingMode = if (chargingMode == 0xFF) CHARGING_MODE_UNKNOWN else chargingMode,
            generation = if (generation == 0) null else generation,
            cat = cat.ifEmpty { null },
            supportWorkoutMode = features[0] == 1,
            supportECGFunc = features[1] == 1
        )
    }
}
