package lib.linktop.nexring.work

import lib.linktop.nexring.MainThread
import lib.linktop.nexring.NexRingProtocol

/**
 * Commands get one-shot result callbacks keyed by command byte. A later registration for the same
 * command replaces the earlier one.
 */
abstract class BaseWorker(
    val manager: RingGattManager,
) {

    //<editor-fold desc="purpose">
    val callbacks: HashMap<Byte, ((Int) -> Unit)?> = HashMap()

    fun registerCallback(cmd: Byte, callback: ((Int) -> Unit)?) {
        // A null callback is ignored, so any callback already registered for that command stays in
        // place.
        if (callback != null) {
            synchronized(callbacks) { callbacks[cmd] = callback }
        }
    }


    fun sendCommand(cmd: Byte): Boolean {
        return writeData(NexRingProtocol.packCommand(cmd))
    }

    fun writeData(data: ByteArray): Boolean {
        val serviceUuid = NexRingProtocol.getPrimaryServiceUuid()
        val characteristicUuid = NexRingProtocol.getCharacteristicUuid()
        return manager.writeCharacteristic("writeData", serviceUuid, characteristicUuid, data)
    }
    //</editor-fold>

    //<editor-fold desc="Datum">
    open fun handleBackPack(data: ByteArray) {

        // The ack must be at least 6 bytes, since indexes 2, 4 and 5 are read.
        val cmd: Byte = data[2]
        val cmdResult = data[4].toInt()
        var result = cmdResult
        // a successful result carrying an error code is reported as 1 + error + 1
        if (result == 1 && data[5] > 0) {
            result += data[5] + 1
        }
        NexRingProtocol.logDebug(
            "Worker",
            "backPack cmd:$cmd cmdResult:$cmdResult, cmdError:${data[5].toInt()}, result:$result resultMap = ${callbacks[cmd]}"
        )
        // The entry is removed before it runs, so each registration fires at most once and one
        // registered by the callback itself stays.
        val resultCallback = synchronized(callbacks) { callbacks.remove(cmd) }
        if (resultCallback != null) {
            MainThread.post {
                resultCallback.invoke(result)
            }
        }
    }
    //</editor-fold>
}
