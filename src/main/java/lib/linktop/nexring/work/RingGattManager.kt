package lib.linktop.nexring.work

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID
import lib.linktop.nexring.NexRingProtocol

/**
 * Holds the gatt of the connected ring and performs the writes that every worker shares.
 */
@SuppressLint("MissingPermission")
class RingGattManager {
    companion object {
        /** Client characteristic configuration descriptor: switches a characteristic's notifications. */
        val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val tag = "RingGattManager"
    private var gatt: BluetoothGatt? = null

    /** True while notifications of the ring's 0x66FE characteristic are switched on. */
    var isRegistered = false
        private set

    fun getGatt(): BluetoothGatt? = gatt

    /** A new or a null gatt starts unregistered. */
    fun setGatt(gatt: BluetoothGatt?) {
        this.gatt = gatt
        isRegistered = false
    }

    /** False when there is no gatt, the characteristic is not found or the write is refused. */
    fun writeCharacteristic(tag: String, serviceUuid: UUID, charUuid: UUID, data: ByteArray): Boolean {
        val gatt = gatt ?: return false
        val characteristic = gatt.getService(serviceUuid)?.getCharacteristic(charUuid)
        if (characteristic == null) {
            NexRingProtocol.logWarning(this.tag, "$tag: no characteristic $charUuid in service $serviceUuid")
            return false
        }
        characteristic.value = data
        return gatt.writeCharacteristic(characteristic)
    }

    /** False when there is no gatt, the characteristic is not found or the read is refused. */
    fun readCharacteristic(serviceUuid: UUID, charUuid: UUID): Boolean {
        val gatt = gatt ?: return false
        val characteristic = gatt.getService(serviceUuid)?.getCharacteristic(charUuid) ?: return false
        return gatt.readCharacteristic(characteristic)
    }

    fun registerRingService(): Boolean = switchRingNotification(true)

    fun unregisterRingService(): Boolean = switchRingNotification(false)

    private fun switchRingNotification(enable: Boolean): Boolean {
        val written = switchNotification(
            NexRingProtocol.getPrimaryServiceUuid(), NexRingProtocol.getCharacteristicUuid(), enable
        )
        if (written) {
            isRegistered = enable
        }
        return written
    }

    /** Switches a characteristic's notifications through its 0x2902 descriptor; false when that fails. */
    fun switchNotification(serviceUuid: UUID, charUuid: UUID, enable: Boolean): Boolean {
        val gatt = gatt ?: return false
        val characteristic = gatt.getService(serviceUuid)?.getCharacteristic(charUuid) ?: return false
        val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID) ?: return false
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false
        }
        descriptor.value = if (enable) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        return gatt.writeDescriptor(descriptor)
    }
}
