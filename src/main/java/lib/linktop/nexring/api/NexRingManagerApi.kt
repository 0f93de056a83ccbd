/*
 * Entry point to the ring: attach a GATT connection, register or unregister the ring service, and
 * reach the health, device, security, settings, sleep and upgrade APIs.
 */
package lib.linktop.nexring.api

import android.bluetooth.BluetoothGatt

interface NexRingManagerApi {

    fun setBleGatt(gatt: BluetoothGatt?)

    fun registerRingService()

    fun isRingServiceRegistered(): Boolean

    fun unregisterRingService()

    fun healthApi(): HealthApi

    fun deviceApi(): DeviceApi

    fun securityApi(): SecurityApi

    fun settingsApi(): SettingsApi

    fun sleepApi(): SleepApi

    fun upgradeApi(): UpgradeApi
}
