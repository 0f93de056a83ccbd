/*
 * Receives Android GATT callbacks for the ring and drops any that come from a device other than
 * the one whose gatt the manager currently holds. Read, write, descriptor, MTU and notification
 * events go to the upgrade controller's OTA callback whenever one is set. Otherwise, notifications
 * on the protocol characteristic are cut into 20-byte frames, checked with
 * NexRingProtocol.isValidFrame, and routed by byte 1 to the health, device, settings or security
 * controllers. Frames whose byte 1 is -128 are command responses and are routed again by byte 2.
 */
package lib.linktop.nexring.api

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import lib.linktop.nexring.NexRingManager
import lib.linktop.nexring.NexRingProtocol

abstract class NexRingBluetoothGattCallback(api: NexRingManagerApi) : BluetoothGattCallback() {

    private val tag = "NexRingBluetoothGattCallback"

    /**
     * The constructor argument must be a lib.linktop.nexring.NexRingManager, or this cast throws
     * ClassCastException when the callback is created.
     */
    internal val api: NexRingManager = api as NexRingManager

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, status)

        if (!isFromCurrentDevice(gatt)) {
            return
        }

        NexRingProtocol.logDebug(tag, "onCharacteristicRead - uuid: ${characteristic.uuid}," +
                " value: ${NexRingProtocol.bytesToHexString(characteristic.value)}")

        // When an OTA callback is present it takes the event, and the return skips anything after
        // this block.
        api.getUpgradeController().getOtaCallback()?.run {
            onCharacteristicRead(gatt, characteristic, status)
            return
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)

        if (!isFromCurrentDevice(gatt)) {
            return
        }

        api.getUpgradeController().getOtaCallback()?.run {
            onCharacteristicWrite(gatt, characteristic, status)
            return
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        super.onCharacteristicChanged(gatt, characteristic)

        if (!isFromCurrentDevice(gatt)) {
            return
        }

        // While an OTA callback is set, every notification goes only to it, and no protocol frames
        // are parsed or dispatched.
        api.getUpgradeController().getOtaCallback()?.run {
            onCharacteristicChanged(gatt, characteristic)
            return
        }

        if (characteristic.uuid == NexRingProtocol.getCharacteristicUuid()) {
            // the value may carry several 20-byte frames
            val count = characteristic.value.size / 20
            // count is size / 20, so a 45-byte value yields 2 frames and its last 5 bytes are
            // ignored. Any value shorter than 20 bytes gives 0, which is logged and dropped.
            if (count <= 0) {
                NexRingProtocol.logWarning(tag, "onCharacteristicChanged: unknown length value, " +
                        "${characteristic.value.size}, ${NexRingProtocol.bytesToHexString(characteristic.value)}")
                return
            }
            for (i in 0 until count) {
                // Each frame gets its own new array, so handlers never share a buffer.
                val frame = ByteArray(20)
                System.arraycopy(characteristic.value, i * 20, frame, 0, 20)
                handleNotification(frame, gatt.device)
            }
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)

        if (!isFromCurrentDevice(gatt)) {
            return
        }

        NexRingProtocol.logWarning(tag, "onDescriptorWrite - uuid: ${descriptor.uuid}," +
                " value: ${NexRingProtocol.bytesToHexString(descriptor.value)}")

        api.getUpgradeController().getOtaCallback()?.run {
            onDescriptorWrite(gatt, descriptor, status)
            return
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)

        if (!isFromCurrentDevice(gatt)) {
            return
        }

        api.getUpgradeController().getOtaCallback()?.run {
            onMtuChanged(gatt, mtu, status)
            return
        }
    }

    /**
     * whether the callback belongs to the gatt currently held by the manager
     */
    private fun isFromCurrentDevice(gatt: BluetoothGatt): Boolean {
        // Devices are matched by address. If the manager holds no gatt, the left side is null and
        // never equals the address, so every callback is ignored.
        return api.getGattManager().getGatt()?.getDevice()?.getAddress() == gatt.device.address
    }

    /**
     * dispatch a command response by its command id
     */
    private fun dispatchCommand(value: ByteArray) = when (value[2].toInt()) {
        // The command id is byte 2. Ids not listed here fall through to the else branch and are
        // ignored.
        8, 9, 10, 15, 16, 17, 20, 21 -> {
            api.getDeviceController().handleBackPack(value)
        }
        5, 14, 12, 13, 32, 82, 99 -> {
            api.getHealthController().handleBackPack(value)
        }
        4, 3, 61, 60, 22 -> {
            api.getSettingsController().handleBackPack(value)
        }
        else -> {
            //do nothing
        }
    }

    /**
     * handle all notification can be received
     */
    protected fun handleNotification(value: ByteArray, device: BluetoothDevice) {
        //crc check
        if (!NexRingProtocol.isValidFrame(value)) {
            // Frames that fail the check are logged in hex and never reach any controller.
            NexRingProtocol.logWarning(tag, "crc check fail: ${NexRingProtocol.bytesToHexString(value)}")
            return
        }

        // Byte 1 is a signed Kotlin Byte, so type values of 0x80 and above appear negative here;
        // for example, 0x80 reads as -128.
        when (value[1].toInt()) {
            -128 -> dispatchCommand(value)
            -124, -123, -125, -127, -126,
            -111, -110, -108, -106, -105, -104,
            -69, -68, -67,
            -48, -46 -> {
                api.getHealthController().onNotification(device, value)
            }
            -121 -> {
                // This type goes to both the device and security controllers, in that order.
                api.getDeviceController().onNotification(device, value)
                api.getSecurityController().onNotification(device, value)
            }
            -122 -> {
                api.getDeviceController().onNotification(device, value)
            }
            -120 -> {
                // This type goes to the device controller first and then to the settings
                // controller.
                api.getDeviceController().onNotification(device, value)
                api.getSettingsController().onNotification(device, value)
            }
            -113 -> {
                api.getSettingsController().onNotification(device, value)
            }
            -115, -114 -> {
                api.getSecurityController().onNotification(device, value)
            }
            else -> {
                //do nothing
            }
        }
    }
}
