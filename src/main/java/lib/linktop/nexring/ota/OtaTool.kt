package lib.linktop.nexring.ota

import android.annotation.SuppressLint
import android.content.Intent
import java.util.UUID
import lib.linktop.nexring.NexRingProtocol
import lib.linktop.nexring.api.UPGRADE_ERROR_COMMUNICATION
import lib.linktop.nexring.api.UPGRADE_STATE_ERROR
import lib.linktop.nexring.api.UPGRADE_STATE_PROGRESSING
import lib.linktop.nexring.api.UPGRADE_STATE_SUCCESS
import lib.linktop.nexring.api.UpgradeResult
import lib.linktop.nexring.work.RingGattManager

/**
 * Runs one SUOTA upgrade in mode 1 (the image with its XOR checksum appended) from the intents
 * SuOtaCallback sends, one write at a time:
 * start: ask for a larger MTU; "otaMtu": read the patch data size; "otaPatchDataSize": cut the image
 * into blocks and switch the status notifications on; step 2 (notifications on): choose the memory
 * device; step 3 (status 0x10, or a block acknowledged with more to send): write the block's length
 * when it changes; step 4 (length written): send the block's first packet, and each data write
 * sends the next (advanceBlock); step 5 (status 0x02): the block is acknowledged, so report progress
 * and go on with the next block or the end signal; the acknowledged end signal is success.
 */
@SuppressLint("MissingPermission")
class OtaTool(
    private val manager: RingGattManager,
    private val file: OtaFile,
    private val listener: (UpgradeResult) -> Unit
) {
    companion object {
        private const val MODE = 1
        private const val REQUESTED_MTU = 247
        private const val BLOCK_SIZE = 240
        private const val MEM_TYPE_SPI_FLASH = 0x13000000
        private const val END_SIGNAL = 0xFE000000.toInt()
        const val REBOOT_SIGNAL = 0xFD000000.toInt()
    }

    private var mtu = 23
    private var blockIndex = 0
    private var packetIndex = 0
    private var patchLength = -1
    private var endSent = false
    private var error = false
    private var ended = false

    init {
        file.readData(MODE)
    }

    fun getMode(): Int = MODE

    /** The image's checksum, or -1 once the upgrade has ended. */
    fun getChecksum(): Int = if (ended) -1 else file.getChecksum().toInt() and 0xFF

    fun hasError(): Boolean = error

    fun start() {
        val gatt = manager.getGatt()
        if (gatt == null || !gatt.requestMtu(REQUESTED_MTU)) {
            read(OtaUuids.patchDataSizeUuid())
        }
    }

    fun handleIntent(intent: Intent) {
        if (ended) {
            return
        }
        val errorCode = intent.getIntExtra("error", -1)
        if (errorCode >= 0) {
            fail(errorCode)
        } else if (intent.hasExtra("otaMtu")) {
            mtu = intent.getIntExtra("otaMtu", mtu)
            read(OtaUuids.patchDataSizeUuid())
        } else if (intent.hasExtra("otaPatchDataSize")) {
            val maxPacket = intent.getIntExtra("otaPatchDataSize", 0)
            file.setFileBlockSize(BLOCK_SIZE, if (maxPacket in 1 until mtu - 3) maxPacket else mtu - 3)
            enableStatusNotifications()
        } else {
            when (intent.getIntExtra("step", -1)) {
                2 -> write(OtaUuids.memDevUuid(), NexRingProtocol.intToBytes(MEM_TYPE_SPI_FLASH, 4))
                3 -> startBlock()
                4 -> sendFirstPacket()
                5 -> onBlockAcknowledged()
            }
        }
    }

    /** Called after each data write: sends the block's next packet, if any is left. */
    fun advanceBlock() {
        packetIndex++
        if (packetIndex < (file.getBlock(blockIndex)?.size ?: 0)) {
            sendPacket()
        }
    }

    private fun startBlock() {
        val length = file.getBlock(blockIndex)?.sumOf { it?.size ?: 0 } ?: 0
        if (length != patchLength) {
            patchLength = length
            write(OtaUuids.packetUuid(), NexRingProtocol.intToBytes(length, 2))
        } else {
            sendFirstPacket()
        }
    }

    private fun sendFirstPacket() {
        packetIndex = 0
        sendPacket()
    }

    private fun sendPacket() {
        val packet = file.getBlock(blockIndex)?.get(packetIndex) ?: return
        write(OtaUuids.dataUuid(), packet)
    }

    private fun onBlockAcknowledged() {
        if (endSent) {
            ended = true
            listener(UpgradeResult(UPGRADE_STATE_SUCCESS, 100))
            return
        }
        blockIndex++
        listener(UpgradeResult(UPGRADE_STATE_PROGRESSING, blockIndex * 100 / file.getBlockCount()))
        if (blockIndex < file.getBlockCount()) {
            startBlock()
        } else {
            endSent = true
            write(OtaUuids.memDevUuid(), NexRingProtocol.intToBytes(END_SIGNAL, 4))
        }
    }

    private fun enableStatusNotifications() {
        if (!manager.switchNotification(OtaUuids.serviceUuid(), OtaUuids.notifyUuid(), true)) {
            fail(UPGRADE_ERROR_COMMUNICATION)
        }
    }

    private fun read(uuid: UUID) {
        if (!manager.readCharacteristic(OtaUuids.serviceUuid(), uuid)) {
            fail(UPGRADE_ERROR_COMMUNICATION)
        }
    }

    private fun write(uuid: UUID, data: ByteArray) {
        if (!manager.writeCharacteristic("OtaTool", OtaUuids.serviceUuid(), uuid, data)) {
            fail(UPGRADE_ERROR_COMMUNICATION)
        }
    }

    private fun fail(code: Int) {
        error = true
        ended = true
        listener(UpgradeResult(UPGRADE_STATE_ERROR, code))
    }
}
