/*
 * Runs the OEM authentication handshake with the ring and a separate authentication-status query,
 * and reports back through single-slot callbacks posted to the main thread. authenticateOem
 * reports 1 and fetches the serial number to build the challenge, then sends command 27. The
 * ring's -115 reply fills authBuffer, decryptOemAuth combines it with the current OEM name and the
 * challenge, and checkR2Pass sends the answer as command 28. A -114 reply either ends with 2 or
 * moves on to the next OEM name, ending with -3 once every name is rejected; -1 and -2 end the run
 * on an empty serial number or a failed decryption. Nothing progresses unless the ring's
 * notifications are passed to onNotification.
 */
package lib.linktop.nexring.work

import android.bluetooth.BluetoothDevice
import android.content.Context
import lib.linktop.nexring.MainThread
import lib.linktop.nexring.NexRingProtocol
import lib.linktop.nexring.R
import lib.linktop.nexring.api.SecurityApi
import lib.smart.oem.OemAuth

class SecurityWorker(
    val context: Context,
    val deviceApi: DeviceController,
    bleTools: RingGattManager
) : BaseWorker(bleTools), SecurityApi {
    //<editor-fold desc="Purpose">
    private var logTag = "SecurityWorker"

    private var authCallback: ((Int) -> Unit)? = null
    private var statusCallback: ((Boolean) -> Unit)? = null

    //</editor-fold>

    //<editor-fold desc="API">
    override fun checkOemAuthenticationStatus(callback: ((Boolean) -> Unit)?) {
        // Only one status request is tracked, so a second call made before the reply replaces the
        // first callback, and the first callback never fires.
        statusCallback = callback
        // query OEM authentication status
        sendCommand(15)
    }

    override fun authenticateOem(callback: ((Int) -> Unit)?) {
        authCallback = callback
        // Posting 1 before the serial-number request means the caller always sees 1 first,
        // followed by exactly one terminal code.
        authCallback?.let { MainThread.post { it(1) } }
        requestSn()
    }
    //</editor-fold>

    //<editor-fold desc="Internal">
    fun onNotification(device: BluetoothDevice, data: ByteArray) {
        val headByte = data[1]
        // OEM authentication status reply
        if (headByte == (-121).toByte()) {
            // The status is true only when byte 13 is exactly 1; any other value reports false.
            val status = (data[13] == 0x1.toByte())
            statusCallback?.let { MainThread.post { it(status) } }
            statusCallback = null
            return
        }
        // OEM authentication code reply
        if (headByte == (-115).toByte()) {
            // Copies 16 bytes starting at index 2, so a notification shorter than 18 bytes makes
            // arraycopy throw.
            System.arraycopy(data, 2, authBuffer, 0, authBuffer.size)
            decryptOemAuth()
            return
        }
        // OEM authentication result reply
        if (headByte == (-114).toByte()) {
            if (data[2] == 1.toByte()) {
                authCallback?.let { MainThread.post { it(2) } }
                authCallback = null
                return
            }
            // A rejection retries with the next OEM name against the same code and challenge. With
            // three names, indexes 1 and 2 are tried before -3 is reported.
            oemIndex++
            if (oemIndex < oemNames.size) {
                decryptOemAuth()
                return
            }
            authCallback?.let { MainThread.post { it(-3) } }
            authCallback = null
            return
        }
    }

    fun requestSn() {
        NexRingProtocol.logDebug(logTag, "nextGetSn()")
        deviceApi.getSN(fun(sn) {
            if (sn.isEmpty()) {
                NexRingProtocol.logWarning(logTag, "nextGetSn() but null")
                authCallback?.let { MainThread.post { it(-1) } }
                authCallback = null
                return
            }
            val s = NexRingProtocol.padLeft(sn, 16)
            challenge = NexRingProtocol.hexToBytes(s)
            startOemAuth()
            return
        })
    }

    private var challenge = ByteArray(8)
    /**
     * The names are loaded once, when the worker is built, and their array order sets the order in
     * which they are tried.
     */
    private val oemNames: Array<String> = context.resources.getStringArray(R.array.oem_array);
    private val authBuffer = ByteArray(16)
    private var oemIndex = 0

    private fun startOemAuth() {
        NexRingProtocol.logDebug(logTag, "nextOemAuthentication()")
        // Resetting the index makes each authentication run start again from the first OEM name.
        oemIndex = 0
        // start OEM authentication
        MainThread.postDelayed({ sendCommand(27) }, 300)
    }

    fun checkR2Pass(result: ByteArray) {
        NexRingProtocol.logDebug(logTag, "nextCheckR2Pass()")
        MainThread.postDelayed({
            val packet = NexRingProtocol.packDataChunks(28, result);
            writeData(packet)
        }, 300)
    }

    private fun decryptOemAuth() {
        val s: String = oemNames.get(oemIndex)
        val bytes = s.toByteArray()
        val result = OemAuth.decrypt(context, bytes, challenge, authBuffer)
        if (result != null) {
            checkR2Pass(result)
            return
        } else {
            NexRingProtocol.logWarning(logTag, "nextCheckOemAuthStatus LibOemAuth.decrypt fail, result is null")
            authCallback?.let { MainThread.post { it(-2) } }
            authCallback = null
            return
        }
    }
    //</editor-fold>
}
