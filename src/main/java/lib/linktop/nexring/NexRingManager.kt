/*
 * Builds one RingGattManager and passes it to the device, health, settings, security and upgrade
 * workers. The sleep sync is layered on the health worker, and the security worker also receives
 * the device controller. Callers reach the workers either through the typed Api accessors required
 * by NexRingManagerApi or through the concrete getters. setBleGatt is the connection hook: a null
 * gatt clears the health timeout, battery state, GATT cache and upgrade state before the manager
 * is handed null, while ring-service registration is delegated directly to the GATT manager.
 */
package lib.linktop.nexring

import android.bluetooth.BluetoothGatt
import android.content.Context
import lib.linktop.nexring.api.DeviceApi
import lib.linktop.nexring.api.HealthApi
import lib.linktop.nexring.api.NexRingManagerApi
import lib.linktop.nexring.api.SecurityApi
import lib.linktop.nexring.api.SettingsApi
import lib.linktop.nexring.api.SleepApi
import lib.linktop.nexring.api.UpgradeApi
import lib.linktop.nexring.ota.UpgradeController
import lib.linktop.nexring.sleep.SleepDataSync
import lib.linktop.nexring.work.DeviceController
import lib.linktop.nexring.work.HealthWorker
import lib.linktop.nexring.work.RingGattManager
import lib.linktop.nexring.work.SecurityWorker
import lib.linktop.nexring.work.SettingsWorker

class NexRingManager(context: Context): NexRingManagerApi {
    private val tag: String = "INexRingManager"
    /**
     * This single instance is passed to every worker built below, so all of them reach the GATT
     * handle set in setBleGatt through the same object.
     */
    private val gattManager = RingGattManager()
    private val deviceController: DeviceController = DeviceController(gattManager)
    private val healthController: HealthWorker = HealthWorker(gattManager)
    /**
     * Built from the health worker rather than from the GATT manager, so it depends on
     * healthController being constructed first.
     */
    private val sleepController: SleepDataSync = SleepDataSync(healthController)
    private val settingsController: SettingsWorker = SettingsWorker(gattManager)
    private val securityController: SecurityWorker = SecurityWorker(context, deviceController, gattManager)
    private val upgradeController: UpgradeController = UpgradeController(context, gattManager)
    private var connected: Boolean = false
    private var connectionState: Int = 0
    fun getGattManager(): RingGattManager {
        return gattManager
    }

    fun getDeviceController(): DeviceController {
        return deviceController
    }

    fun getHealthController(): HealthWorker {
        return healthController
    }

    fun getSecurityController(): SecurityWorker {
        return securityController
    }

    fun getSettingsController(): SettingsWorker {
        return settingsController
    }

    fun getUpgradeController(): UpgradeController {
        return upgradeController
    }

    override fun setBleGatt(gatt: BluetoothGatt?) {
        // A null gatt means the ring disconnected: clear all per-connection state first
        if (gatt == null) {
            healthController.cancelTimeout()
            deviceController.setBatteryInfoCallback(null)
            deviceController.setBatteryInfo(null)
            // This runs before the setGatt call at the end, so getGatt() is read before the
            // manager is handed null.
            DeviceCacheHelper.refreshGattCache(gattManager.getGatt())
            upgradeController.reset()
            connected = false
            connectionState = 0
        }
        // Runs on both connect and disconnect; with a non-null gatt, no per-connection state is
        // reset.
        gattManager.setGatt(gatt)
    }

    override fun registerRingService() {
        gattManager.registerRingService()
    }

    override fun unregisterRingService() {
        gattManager.unregisterRingService()
    }

    override fun isRingServiceRegistered(): Boolean {
        return gattManager.isRegistered
    }

    override fun healthApi(): HealthApi {
        return healthController
    }

    override fun deviceApi(): DeviceApi {
        return deviceController
    }

    override fun securityApi(): SecurityApi {
        return securityController
    }

    override fun sleepApi(): SleepApi {
        return sleepController
    }

    override fun settingsApi(): SettingsApi {
        return settingsController
    }

    override fun upgradeApi(): UpgradeApi {
        return upgradeController
    }

}
