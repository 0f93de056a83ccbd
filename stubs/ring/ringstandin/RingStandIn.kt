/*
 * Stand-in for the ring (a device), for the example and the tests only. It is not the ring's
 * firmware: it plays the ring's side of the library's 20-byte frames over Robolectric's Bluetooth,
 * and the peer side of a SUOTA firmware upgrade. Installed for one MAC address, it serves service
 * 0x1822 (characteristic 0x66FE) and the SUOTA service on every gatt the app connects, checks each
 * frame the library writes and answers with an ack and the reply frames the library parses,
 * computed from the state below. Every answer is posted to the main looper, as a device answers
 * later than the write.
 */
package ringstandin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Random
import java.util.UUID
import lib.linktop.nexring.NexRingProtocol
import org.robolectric.Shadows.shadowOf

/**
 * Connecting a gatt to the installed address runs attach, which builds the services and wraps the
 * app's callback so that each event reaches it later on the main looper. Each write is then handed
 * to received, after the app's own write callback, and dispatched by characteristic. A ring frame
 * is acked before it is acted on, and a failNext entry turns that one ack into an error that skips
 * the action. Starting a stream or stopping any stream bumps streamId, so the queued frames of the
 * earlier stream are dropped.
 */
class RingStandIn(val address: String) {
    /** One history entry, as the ring stores it; ts in seconds. spo2 null sends the ring's own HRV and rr. */
    data class Entry(
        val ts: Long, val hr: Int, val motion: Int = 0, val worn: Boolean = true, val charging: Boolean = false,
        val workout: Boolean = false, val spo2: Int? = null, val hrv: Int = 0, val rr: Int = 0,
        val temperature: Double = 36.5, val steps: Int = 0, val batteryLevel: Int = 80, val uuid: Int = 0,
        val frameType: Int = 0x92
    )

    // Device state
    var bound = false
    var sn = "1A2B3C4D5E"
    var batteryMv = 3800
    var charging = false
    var color = 1
    var size = 9
    var model: Byte = 0x31
    var bluetoothAddressBytes = byteArrayOf(0xC0.toByte(), 0xFF.toByte(), 0xEE.toByte(), 0, 0, 1)
    var firmware = intArrayOf(2, 1, 7)
    var chargingMode = 1
    var generation = 3
    var supportsWorkout = true
    var supportsEcg = true
    var cat = "R1"
    var oemAuthenticated = false
    /** What the ring was told to do: "reboot", "shutdown", "factoryReset", "suotaReboot". */
    val events = mutableListOf<String>()

    // Settings
    var syncedSeconds = 0L
    var syncedDate = ByteArray(7)
    var healthDuration = 30
    var hrParams = intArrayOf(60, 100, 5)
    var spo2On = false
    var spo2Period = 60
    var ppgSpo2Idx = 2
    var ppgFrequency = false
    var workoutParams: IntArray? = null

    // History
    val history = mutableListOf<Entry>()
    /** Sends only this many entries of a transfer, then goes silent. */
    var stallAfter: Int? = null

    // Live measurements
    /** Each reading (state, spo2, hr, hrv) becomes a 0x83 frame after a start. */
    var ppgReadings = listOf(intArrayOf(2, 98, 72, 45))
    var rawPpgSamples = listOf(1000, 1010, 1020, 1030, 1040, 1050, 1060, 1070)
    var fingerTemperature = 36.6
    var ecgSamples = listOf(1000, -1000, 2000, -2000, 131071, -131071, 0)
    /** The ECG result frame's bytes 2..14. */
    var ecgResult = byteArrayOf(72, 0x31, 0, 70, 0, 40, 50, 0, 0, 0, 16, 0x17, 75)
    var ppgSensorValues = listOf(intArrayOf(100000, 200000, 300000, 400000))
    var ppgBigEndian = false
    /** Ack errors to give: command id to error code. */
    val failNext = mutableMapOf<Int, Int>()

    // SUOTA
    var servesSuota = true
    var suotaMaxPacket = 244
    /** Reads of the SUOTA characteristics fail with GATT_FAILURE. */
    var failReads = false
    val image = ByteArrayOutputStream()
    var firmwareImage = ByteArray(0)
    private var blockLength = 0
    private var blockReceived = 0

    private val handler = Handler(Looper.getMainLooper())
    private val random = Random()
    private var streamId = 0
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback
    private lateinit var ringChar: BluetoothGattCharacteristic
    private var statusChar: BluetoothGattCharacteristic? = null

    fun install(): RingStandIn {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        return this
    }

    private fun attach(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = shadowOf(gatt)
        app = shadow.gattCallback
        ringChar = characteristic(NexRingProtocol.getCharacteristicUuid(), WRITE or NOTIFY, true)
        shadow.addDiscoverableService(service(NexRingProtocol.getPrimaryServiceUuid(), ringChar))
        shadow.allowCharacteristicNotification(ringChar)
        if (servesSuota) {
            val status = characteristic(SUOTA_STATUS, READ or NOTIFY, true)
            val size = characteristic(SUOTA_PATCH_DATA_SIZE, READ)
            size.setValue(suotaMaxPacket, BluetoothGattCharacteristic.FORMAT_UINT16, 0)
            shadow.addDiscoverableService(service(SUOTA_SERVICE, status, size,
                characteristic(SUOTA_MEM_DEV, WRITE), characteristic(SUOTA_PATCH_LEN, WRITE),
                characteristic(SUOTA_PATCH_DATA, WRITE)))
            shadow.allowCharacteristicNotification(status)
            statusChar = status
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                post { app.onConnectionStateChange(g, status, newState) }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
                post { app.onServicesDiscovered(g, status) }

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                post { app.onDescriptorWrite(g, d, status) }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) =
                post { app.onMtuChanged(g, mtu, status) }

            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                post { app.onCharacteristicRead(g, c, value, if (failReads) BluetoothGatt.GATT_FAILURE else status) }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val value = c.value.copyOf()
                post { app.onCharacteristicWrite(g, c, status) }
                post { received(c.uuid, value) }
            }
        })
        post { shadow.notifyConnection(address) }
    }

    private fun received(uuid: UUID, value: ByteArray) {
        when (uuid) {
            NexRingProtocol.getCharacteristicUuid() -> if (NexRingProtocol.isValidFrame(value)) frame(value)
            SUOTA_MEM_DEV -> memDev(NexRingProtocol.bytesToUnsignedLe(*value))
            SUOTA_PATCH_LEN -> {
                blockLength = NexRingProtocol.bytesToUnsignedLe(*value)
                blockReceived = 0
            }
            SUOTA_PATCH_DATA -> {
                image.write(value)
                blockReceived += value.size
                if (blockReceived == blockLength) {
                    blockReceived = 0
                    // A SUOTA image starts with the "pQ" header; the ring refuses any other.
                    val bytes = image.toByteArray()
                    status(if (bytes.size > 1 && (bytes[0] != 0x70.toByte() || bytes[1] != 0x51.toByte())) 0x12 else 0x02)
                }
            }
        }
    }

    private fun memDev(command: Int) {
        when (command) {
            0x13000000 -> {
                image.reset()
                status(0x10)
            }
            0xFE000000.toInt() -> {
                // The image ends with its XOR checksum, so all its bytes XOR to 0.
                val bytes = image.toByteArray()
                if (bytes.fold(0) { acc, b -> acc xor b.toInt() } and 0xFF == 0) {
                    firmwareImage = bytes.copyOf(bytes.size - 1)
                    status(0x02)
                } else {
                    status(0x04)
                }
            }
            // This value only records an event: the connection stays up and nothing restarts,
            // unlike a SUOTA device, which resets when it receives this value.
            0xFD000000.toInt() -> events.add("suotaReboot")
        }
    }

    private fun frame(f: ByteArray) {
        val cmd = f[1].toInt() and 0xFF
        // A command given an error does nothing else.
        if (!ack(cmd, if (cmd == 10 && bound) 1 else 0)) return
        when (cmd) {
            3 -> {
                spo2On = f[2] == 1.toByte()
                spo2Period = u(f, 11, 2)
            }
            4 -> {
                syncedSeconds = u(f, 2, 4).toLong() and 0xFFFFFFFFL
                syncedDate = f.copyOfRange(6, 13)
            }
            5 -> if (f[2] == 1.toByte()) startPpgReadings(f[3] == 0.toByte()) else streamId++
            7 -> send(0x85, temperatureByte(fingerTemperature))
            8 -> bound = true
            9 -> bound = false
            12 -> send(0x81, *le(history.size, 2), *le(history.size * 20, 3), *le(history.size, 3))
            13 -> sendHistory()
            14 -> history.clear()
            15 -> send(0x87, color.toByte(), size.toByte(), model, *bluetoothAddressBytes, firmware[0].toByte(),
                firmware[1].toByte(), if (oemAuthenticated) 1 else 0, firmware[2].toByte(), chargingMode.toByte(),
                generation.toByte(), ((if (supportsWorkout) 1 else 0) or (if (supportsEcg) 2 else 0)).toByte())
            16 -> send(0x88, *snBytes(), *cat.toByteArray().copyOf(7), ppgSpo2Idx.toByte(), if (ppgFrequency) 1 else 0)
            17 -> send(0x86, *le(batteryMv, 2), if (charging) 1 else 0)
            20 -> events.add(if (f[2] == 1.toByte()) "reboot" else "shutdown")
            21 -> {
                events.add("factoryReset")
                bound = false
                history.clear()
            }
            22 -> {
                ppgSpo2Idx = f[2].toInt()
                ppgFrequency = f[3] == 1.toByte()
            }
            27 -> send(0x8D, *ByteArray(16).also { random.nextBytes(it) })
            32 -> workoutParams = if (f[2] == 1.toByte()) intArrayOf(u(f, 3, 2), u(f, 5, 2), f[7].toInt()) else null
            60 -> {
                healthDuration = u(f, 2, 1)
                hrParams = intArrayOf(u(f, 3, 4), u(f, 7, 4), u(f, 11, 4))
            }
            61 -> send(0x8F, healthDuration.toByte(), *le(hrParams[0], 4), *le(hrParams[1], 4), *le(hrParams[2], 4),
                *le(spo2Period, 2), if (spo2On) 1 else 0)
            82 -> if (f[2] == 1.toByte()) startEcg(f[7].toInt()) else streamId++
            99 -> if (f[2] == 1.toByte()) startPpgData(f[5] == 1.toByte()) else streamId++
        }
    }

    private fun startPpgReadings(raw: Boolean) {
        val frames = ppgReadings.map { r -> pack(0x83, r[1].toByte(), r[2].toByte(), *le(r[3], 2), r[0].toByte()) }
            .toMutableList()
        if (raw) {
            frames.add(pack(0xBB, *rawPpgSamples.flatMap { le(it, 2).toList() }.toByteArray()))
        } else {
            // Read as four (ir, red) pairs.
            frames.add(pack(0xBD, *rawPpgSamples.take(8).flatMap { le(it, 2).toList() }.toByteArray()))
        }
        stream(frames)
    }

    private fun startEcg(dataSrc: Int) {
        val frames = mutableListOf(pack(0x98, 1))
        if (dataSrc == 1) {
            ecgSamples.chunked(7).forEach { c -> frames.add(pack(0x96, *c.flatMap { be(it, 2).toList() }.toByteArray())) }
        } else {
            ecgSamples.chunked(5).forEach { c -> frames.add(pack(0x94, *c.flatMap { be(it, 3).toList() }.toByteArray())) }
        }
        if (dataSrc != 0) {
            frames.add(pack(0x97, *ecgResult))
        }
        stream(frames)
    }

    private fun startPpgData(autoAdjust: Boolean) {
        val frames = mutableListOf(pack(0xD2, 1, if (autoAdjust) 1 else 0))
        ppgSensorValues.forEach { v ->
            val bytes = v.flatMap { (if (ppgBigEndian) be(it, 4) else le(it, 4)).toList() }.toByteArray()
            frames.add(pack(0xD0, *bytes.copyOf(16), if (ppgBigEndian) 1 else 0))
        }
        stream(frames)
    }

    private fun sendHistory() {
        val entries = history.take(stallAfter ?: history.size)
        entries.forEach { e -> post { notifyApp(encode(e)) } }
    }

    /** An entry in the layout HealthWorker's history parser reads. */
    private fun encode(e: Entry): ByteArray {
        val withFlag = e.frameType != 0x82
        val motionHigh = (e.motion shr 8) and (if (withFlag) 0x0F else 0x1F)
        val status = (if (e.charging) 0x80 else 0) or (if (e.worn) 0x40 else 0) or (if (e.spo2 != null) 0x20 else 0) or
            (if (withFlag && e.workout) 0x10 else 0) or motionHigh
        val battery = (if (e.charging) 0x80 else 0) or (e.batteryLevel and 0x7F)
        val hrvBytes = if (e.spo2 != null) {
            byteArrayOf(e.hr.toByte(), e.hr.toByte(), e.spo2.toByte())
        } else {
            // High nibble 0xE: the ring computed the HRV (11 bits, bits 8..10 reversed in 0..2) and rr.
            val high = e.hrv shr 8
            val reversed = ((high and 1) shl 2) or (high and 2) or ((high shr 2) and 1)
            byteArrayOf((0xE0 or reversed).toByte(), e.hrv.toByte(), e.rr.toByte())
        }
        val steps = if (e.frameType == 0x92) e.steps else Math.round(e.steps * 1.5).toInt()
        return pack(e.frameType, *le(e.ts.toInt(), 4), status.toByte(), e.hr.toByte(), e.motion.toByte(),
            *le(e.uuid, 3), battery.toByte(), *hrvBytes, temperatureByte(e.temperature), *le(steps, 2))
    }

    private fun snBytes(): ByteArray {
        val padded = sn.padStart(16, '0')
        return ByteArray(8) { padded.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun temperatureByte(celsius: Double) = if (celsius <= 0) 0 else (Math.round(celsius * 10) - 200).toByte()

    private fun ack(cmd: Int, result: Int): Boolean {
        val error = failNext.remove(cmd)
        send(0x80, cmd.toByte(), 0, if (error != null) 1 else result.toByte(), (error ?: 0).toByte())
        return error == null
    }

    private fun send(type: Int, vararg payload: Byte) {
        val frame = pack(type, *payload)
        post { notifyApp(frame) }
    }

    /** Frames go out one every 100 ms until a stop command (of any stream) ends them. */
    private fun stream(frames: List<ByteArray>) {
        val id = ++streamId
        frames.forEachIndexed { i, f -> handler.postDelayed({ if (streamId == id) notifyApp(f) }, 100L * (i + 1)) }
    }

    private fun status(value: Int) {
        val c = statusChar ?: return
        post {
            c.value = byteArrayOf(value.toByte())
            app.onCharacteristicChanged(gatt, c, c.value)
        }
    }

    private fun notifyApp(frame: ByteArray) {
        ringChar.value = frame
        app.onCharacteristicChanged(gatt, ringChar, frame)
    }

    private fun post(r: () -> Unit) {
        handler.post(r)
    }

    companion object {
        private const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val SUOTA_SERVICE: UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb")
        val SUOTA_MEM_DEV: UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34")
        val SUOTA_PATCH_LEN: UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31")
        val SUOTA_PATCH_DATA: UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2")
        val SUOTA_STATUS: UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88")
        val SUOTA_PATCH_DATA_SIZE: UUID = UUID.fromString("42c3dfdd-77be-4d9c-8454-8f875267fb3b")

        fun pack(type: Int, vararg payload: Byte) = NexRingProtocol.packData(type.toByte(), *payload)

        fun le(value: Int, size: Int) = NexRingProtocol.intToBytes(value, size)

        fun be(value: Int, size: Int) = le(value, size).reversedArray()

        private fun u(f: ByteArray, from: Int, size: Int) = NexRingProtocol.bytesToUnsignedLe(*f.copyOfRange(from, from + size))

        private fun characteristic(uuid: UUID, properties: Int, ccc: Boolean = false) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or
                BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (ccc) addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
            }

        private fun service(uuid: UUID, vararg chars: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { chars.forEach { addCharacteristic(it) } }

        /** Seconds of local time, for history entries. */
        fun seconds(year: Int, month: Int, day: Int, hour: Int, minute: Int): Long =
            Calendar.getInstance().apply { set(year, month - 1, day, hour, minute, 0) }.timeInMillis / 1000
    }
}
