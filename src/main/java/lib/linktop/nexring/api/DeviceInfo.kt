/*
 * Describes a ring's colour, size, model, Bluetooth address, firmware and charging mode, with
 * later fields optional or false by default.
 */
package lib.linktop.nexring.api

data class DeviceInfo(
    val productColor: Int, val productSize: Int, val productModel: Byte?, val bluetoothAddress: String, val firmwareVersion: String, val chargingMode: Int, val generation: Int? = null, val cat: String? = null,val supportWorkoutMode:Boolean = false,val supportECGFunc:Boolean = false
)
