/*
 * Turns Bluetooth GATT callbacks from the OTA service into Intents and hands each one to the
 * OtaTool through sendIntent. Progress is reported as a "step" extra, failures as an "error"
 * extra, and read values under keys such as "otaVersion" or "otaMtu". The callback also queries
 * the tool's mode, checksum and error state to decide whether to report a step, advance to the
 * next block or send nothing. Callbacks whose UUID matches no known case produce no Intent.
 */
package lib.linktop.nexring.ota

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Intent
import lib.linktop.nexring.NexRingProtocol
import lib.linktop.nexring.api.UPGRADE_ERROR_COMMUNICATION

class SuOtaCallback(@JvmField val otaTool: OtaTool): BluetoothGattCallback() {
    @JvmField
    val tag = "SuOtaCallback"

    /**
     * Failed MTU changes are dropped; a success uses the same otaMtu key as a read of the MTU
     * characteristic, so both paths look alike to the tool.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val intent = Intent().apply {
                putExtra("otaMtu", mtu)
            }
            sendIntent(intent)
        }
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        // A failed read carries no value, so it is reported as an error, like a failed write.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            sendIntent(Intent().apply { putExtra("error", UPGRADE_ERROR_COMMUNICATION) })
            return
        }
        characteristic?.let {
            var intKey: String? = null
            var intValue = -1
            var intStep = -1
            // Each known UUID sets either a named key or, for the checksum, a step; an unknown
            // UUID leaves isValue false and nothing is sent.
            val isValue = when (characteristic.uuid) {
                OtaUuids.versionUuid() -> {
                    intKey = "otaVersion"
                    intValue = it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                    true
                }
                OtaUuids.patchDataSizeUuid() -> {
                    intKey = "otaPatchDataSize"
                    intValue = it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                    true
                }
                OtaUuids.mtuUuid() -> {
                    intKey = "otaMtu"
                    intValue = it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                    true
                }
                OtaUuids.l2capPsmUuid() -> {
                    intKey = "otaL2capPsm"
                    intValue = it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                    true
                }
                // The checksum has no key, so a null intKey below makes it go out as step 5 with
                // the 32-bit value under "value".
                OtaUuids.checksumUuid() -> {
                    intStep = 5
                    intValue = it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)
                    true
                }
                else -> false
            }

            if (isValue) {
                val intent = Intent().apply {
                    intKey?.let {
                        putExtra(it, intValue)
                    } ?: run {
                        putExtra("step", intStep)
                        putExtra("value", intValue)
                    }
                }
                sendIntent(intent)
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        NexRingProtocol.logWarning(tag,
            "onCharacteristicWrite: status = $status, characteristic?.uuid:${characteristic?.uuid}")
        // A successful write maps its UUID to a step number, while a failed write maps to an error
        // or to nothing.
        val intent = if (status == BluetoothGatt.GATT_SUCCESS) {
            val intStep = when (characteristic?.uuid) {
                OtaUuids.blockHeaderUuid() -> {
                    // The block header write reports step 3 only in modes 2 and 3; in other modes
                    // it is silent.
                    if (otaTool.getMode() == 2
                        || otaTool.getMode() == 3) {
                        3
                    } else {
                        -1
                    }
                }

                OtaUuids.packetUuid() -> {
                    4
                }

                OtaUuids.finishUuid() -> {
                    5
                }
                // A data write never sends an Intent itself; it only advances the block, unless
                // the tool's checksum is -1.
                OtaUuids.dataUuid() -> {
                    if (otaTool.getChecksum() != -1) {
                        otaTool.advanceBlock()
                    }
                    -1
                }
                else -> {
                    -1
                }
            }
            // A step of -1 means there is nothing to report.
            if (intStep > 0) {
                Intent().apply {
                    putExtra("step", intStep)
                }
            } else {
                null
            }
        } else {
            // While otaTool.hasError() returns true, failed writes send nothing.
            if (!otaTool.hasError()) {
                Intent().apply {
                    putExtra("error", UPGRADE_ERROR_COMMUNICATION)
                }
            } else {
                null
            }
        }
        intent?.let {
            sendIntent(it)
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        NexRingProtocol.logWarning(tag,
            "onDescriptorWrite: status = $status, descriptor?.uuid:${descriptor?.uuid}")
        val intent = if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only a successful write to a descriptor of the notify characteristic yields step 2;
            // any failed descriptor write is reported as an error.
            when (descriptor?.characteristic?.uuid) {
                OtaUuids.notifyUuid() -> {
                    Intent().apply {
                        putExtra("step", 2)
                    }
                }
                else -> {
                    null
                }
            }
        } else {
            Intent().apply {
                putExtra("error", UPGRADE_ERROR_COMMUNICATION)
            }
        }
        intent?.let {
            sendIntent(it)
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        // Returns without reporting when the characteristic or its first byte is missing.
        val intValue = characteristic?.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
            ?: return
        // Values 2 and 16 map to a step; any other value is reported as an error code
        var intStep = -1
        var intError = intValue
        when (intValue) {
            2 -> {
                intStep = 5
                intError = -1
            }
            16 -> {
                intStep = 3
                intError = -1
            }
        }
        // Examples: value 2 gives step 5 with error -1, while value 7 gives step -1 with error 7.
        // Because a uint8 value is never negative, unmatched values always produce an Intent.
        val intent = if (intStep < 0 && intError < 0) {
            null
        } else {
            Intent().apply {
                putExtra("step", intStep)
                putExtra("error", intError)
            }
        }
        intent?.let {
            sendIntent(it)
        }
    }

    /**
     * Every callback passes its Intent through here to otaTool.handleIntent.
     */
    fun sendIntent(intent: Intent) {
        otaTool.handleIntent(intent)
    }
}
