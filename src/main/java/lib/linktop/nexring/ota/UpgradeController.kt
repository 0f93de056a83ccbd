package lib.linktop.nexring.ota

import android.content.Context
import android.net.Uri
import lib.linktop.nexring.MainThread
import lib.linktop.nexring.NexRingProtocol
import lib.linktop.nexring.api.UPGRADE_ERROR_COMMUNICATION
import lib.linktop.nexring.api.UPGRADE_ERROR_SERVICE_NOT_FOUND
import lib.linktop.nexring.api.UPGRADE_STATE_ERROR
import lib.linktop.nexring.api.UPGRADE_STATE_STARTED
import lib.linktop.nexring.api.UPGRADE_STATE_SUCCESS
import lib.linktop.nexring.api.UpgradeApi
import lib.linktop.nexring.api.UpgradeResult
import lib.linktop.nexring.work.RingGattManager

/**
 * Firmware upgrade over SUOTA. While an upgrade runs, getOtaCallback gives the SuOtaCallback that
 * the gatt callback hands its events to; a final result (success or error) or reset ends it.
 */
class UpgradeController(private val context: Context, private val manager: RingGattManager) : UpgradeApi {
    private var otaCallback: SuOtaCallback? = null
    private var result: ((UpgradeResult) -> Unit)? = null

    fun getOtaCallback(): SuOtaCallback? = otaCallback

    /** A Uri is read before a path; a file that cannot be opened is a communication error. */
    override fun upgrade(filePath: String?, fileStreamUri: Uri?, result: ((result: UpgradeResult) -> Unit)?) {
        this.result = result
        if (manager.getGatt()?.getService(OtaUuids.serviceUuid()) == null) {
            report(UpgradeResult(UPGRADE_STATE_ERROR, UPGRADE_ERROR_SERVICE_NOT_FOUND))
            return
        }
        val file = OtaFile.open(context, fileStreamUri, filePath)
        if (file == null) {
            report(UpgradeResult(UPGRADE_STATE_ERROR, UPGRADE_ERROR_COMMUNICATION))
            return
        }
        val tool = OtaTool(manager, file) { report(it) }
        otaCallback = SuOtaCallback(tool)
        report(UpgradeResult(UPGRADE_STATE_STARTED, 0))
        tool.start()
    }

    /** Restarts the ring into its new image (the SUOTA reboot signal). */
    override fun reboot() {
        manager.writeCharacteristic(
            "reboot", OtaUuids.serviceUuid(), OtaUuids.memDevUuid(),
            NexRingProtocol.intToBytes(OtaTool.REBOOT_SIGNAL, 4)
        )
    }

    /** Ends a running upgrade without a result, as when the ring disconnects. */
    fun reset() {
        otaCallback = null
        result = null
    }

    private fun report(upgradeResult: UpgradeResult) {
        if (upgradeResult.state == UPGRADE_STATE_SUCCESS || upgradeResult.state == UPGRADE_STATE_ERROR) {
            otaCallback = null
        }
        val callback = result ?: return
        MainThread.post { callback(upgradeResult) }
    }
}
