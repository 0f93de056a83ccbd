/*
 * Loads a firmware image from a content Uri or a file path into memory and slices it into blocks
 * of packets for transfer. Callers open the file, then call readData to choose the byte array,
 * optionally with an XOR checksum byte appended. Next comes setFileBlockSize, which computes the
 * block and packet counts and builds the blocks through initBlocks, after which getBlock serves
 * one block's packets. All sizing state lives in mutable fields and is rebuilt on each
 * setFileBlockSize call.
 */
package lib.linktop.nexring.ota

import android.content.Context
import android.net.Uri
import lib.linktop.nexring.NexRingProtocol
import java.io.FileInputStream
import java.io.InputStream

class OtaFile private constructor(stream: InputStream) {
    // The whole stream is read and closed here, as available() may count fewer bytes than it holds.
    private val content = stream.use { it.readBytes() }
    private var fileSize = content.size
    private var fileBlockSize = 0
    private var packetSize = 0
    private var packetsPerBlock = 0
    private var blockCount = 0
    private var checksum: Byte = 0
    private var blocksDone = 0
    /**
     * The outer index is the block and the inner index is the packet within it; this stays null
     * until setFileBlockSize runs with data loaded.
     */
    private var blocks: Array<Array<ByteArray?>?>? = null
    private var data: ByteArray? = null
    private var mode = 0

    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        fun open(context: Context, uri: Uri?, filePath: String?): OtaFile? {
            val stream: InputStream? = if (uri != null) {
                context.contentResolver.openInputStream(uri)
            } else {
                filePath?.let {
                    FileInputStream(it)
                }
            }

            return stream?.let {
                OtaFile(it)
            }
        }
    }

    /**
     * Mode 1 copies the content into an array one byte longer and stores the XOR of all file bytes
     * in that last byte; other modes share the content array directly and leave checksum
     * untouched.
     */
    fun readData(mode: Int) {
        this.mode = mode
        if (mode == 1) {
            data = content.copyOf(fileSize + 1)
            checksum = xorChecksum(data!!, fileSize)
            data!![fileSize] = checksum
        } else {
            data = content
        }
    }

    fun getFileBlockSize(): Int {
        return fileBlockSize
    }

    /**
     * Throws if readData has not been called yet.
     */
    fun getDataSize(): Int {
        return data!!.size
    }

    /**
     * Example: with 1000 data bytes, a block size of 240 and a packet size of 20, packetsPerBlock
     * is 12 and blockCount is 5, with the last block holding the remaining 40 bytes. If data is
     * still null, only the sizes are stored and no blocks are built.
     */
    fun setFileBlockSize(fileBlockSize: Int, packetSize: Int) {
        this.fileBlockSize = fileBlockSize
        this.fileBlockSize = this.fileBlockSize.coerceAtLeast(packetSize)
        this.packetSize = packetSize
        NexRingProtocol.logWarning(
            "OtaWorker",
            "**setFileBlockSize, byte = ${data}"
        )
        data?.let {
            val size = it.size
            NexRingProtocol.logWarning(
                "OtaWorker",
                "**setFileBlockSize, fileBlockSize:$fileBlockSize, size = $size"
            )

            // Clamping to the data size keeps a short image in a single block.
            if (this.fileBlockSize > size) {
                this.fileBlockSize = size
                if (this.packetSize > size) {
                    this.packetSize = size
                }
            }
            packetsPerBlock =
                this.fileBlockSize / this.packetSize + if (this.fileBlockSize % this.packetSize != 0) 1 else 0

            blockCount = size / this.fileBlockSize + if (size % this.fileBlockSize != 0) 1 else 0
            initBlocks()
        }
    }

    /**
     * Returns null before blocks exist; a position outside 0 until blockCount throws.
     */
    fun getBlock(position: Int): Array<ByteArray?>? {
        return blocks?.get(position)
    }

    fun getBlockCount(): Int {
        return blockCount
    }

    fun getPacketsPerBlock(): Int {
        return packetsPerBlock
    }

    fun getChecksum(): Byte {
        return checksum
    }

    /**
     * Requires data to be set, and walks it once with a running offset so every byte lands in
     * exactly one packet; blocksDone is reset and then incremented once per packet.
     */
    fun initBlocks() {
        NexRingProtocol.logWarning(
            "OtaWorker",
            "**initBlocksSuOta"
        )
        var dataOffset = 0
        blocksDone = 0
        val newBlocks = arrayOfNulls<Array<ByteArray?>>(blockCount)
        for (i in 0 until blockCount) {
            var fileBlockSize = fileBlockSize
            var packetsPerBlock = packetsPerBlock
            // Only the final block can overrun, and it takes the leftover size, e.g. 1000 % 240 =
            // 40 bytes in 2 packets of 20; when the size divides evenly this branch never runs.
            if (dataOffset + fileBlockSize > data!!.size) {
                fileBlockSize = data!!.size % fileBlockSize
                packetsPerBlock =
                    fileBlockSize / packetSize + if (fileBlockSize % packetSize != 0) 1 else 0
            }
            var packetIndex = 0
            var blockOffset = 0
            val blockPackets = arrayOfNulls<ByteArray?>(packetsPerBlock)
            // blockOffset advances by the full packet size, so only a final, shorter packet
            // overshoots, and that ends the loop.
            while (blockOffset < fileBlockSize) {
                var packetSize = packetSize
                // The last packet of a block is cut to the remainder, e.g. a 50-byte block with
                // 20-byte packets ends with a 10-byte packet.
                if (blockOffset + packetSize > fileBlockSize) {
                    packetSize = fileBlockSize % packetSize
                }
                blockPackets[packetIndex] = data?.copyOfRange(dataOffset, dataOffset + packetSize)
                dataOffset += packetSize

                packetIndex++
                blocksDone++

                blockOffset += this.packetSize
            }

            newBlocks[i] = blockPackets
        }
        blocks = newBlocks
    }

    /**
     * XORs only the first size bytes, so the trailing checksum slot is excluded; e.g. bytes 0x01
     * and 0x03 give 0x02.
     */
    fun xorChecksum(bytes: ByteArray, size: Int): Byte {
        var result: Int = 0x0
        for (i in 0 until size) {
            result = result xor bytes[i].toInt()
        }
        return result.toByte()
    }
}
