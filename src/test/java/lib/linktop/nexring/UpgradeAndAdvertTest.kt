package lib.linktop.nexring

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.io.SequenceInputStream
import lib.linktop.nexring.api.ScanRecordInfo
import lib.linktop.nexring.api.UPGRADE_ERROR_COMMUNICATION
import lib.linktop.nexring.api.UPGRADE_ERROR_INVALID_IMAGE_HEADER
import lib.linktop.nexring.api.UPGRADE_ERROR_SERVICE_NOT_FOUND
import lib.linktop.nexring.api.UPGRADE_STATE_ERROR
import lib.linktop.nexring.api.UPGRADE_STATE_PROGRESSING
import lib.linktop.nexring.api.UPGRADE_STATE_STARTED
import lib.linktop.nexring.api.UPGRADE_STATE_SUCCESS
import lib.linktop.nexring.api.matchFromAdvertisementData
import lib.linktop.nexring.api.parseScanRecord
import lib.linktop.nexring.api.toColorSize
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpgradeAndAdvertTest : RingTestBase() {
    private val results = mutableListOf<Pair<Int, Int>>()

    private fun image(size: Int, header: Boolean = true): File {
        val bytes = ByteArray(size) { (it * 31 + 7).toByte() }
        if (header) {
            bytes[0] = 0x70
            bytes[1] = 0x51
        }
        return File.createTempFile("image", ".img").apply { writeBytes(bytes) }
    }

    @Test
    fun upgradeSendsTheImageWithRisingProgress() {
        val ring = connect()
        val file = image(1000)
        api.upgradeApi().upgrade(file.path, null) { results.add(it.state to it.value) }
        settle(5_000)
        assertEquals(UPGRADE_STATE_STARTED, results.first().first)
        assertEquals(UPGRADE_STATE_SUCCESS to 100, results.last())
        val progress = results.filter { it.first == UPGRADE_STATE_PROGRESSING }.map { it.second }
        assertEquals(listOf(20, 40, 60, 80, 100), progress)
        assertArrayEquals(file.readBytes(), ring.firmwareImage)
        api.upgradeApi().reboot()
        settle()
        assertEquals(listOf("suotaReboot"), ring.events)
        // Frames reach the workers again once the upgrade has ended.
        assertEquals(ring.sn, result<String> { api.deviceApi().getSN(it) })
    }

    @Test
    fun upgradeFromUriWithSmallPackets() {
        val ring = connect { suotaMaxPacket = 20 }
        val file = image(500)
        api.upgradeApi().upgrade(null, Uri.fromFile(file)) { results.add(it.state to it.value) }
        settle(5_000)
        assertEquals(UPGRADE_STATE_SUCCESS to 100, results.last())
        assertArrayEquals(file.readBytes(), ring.firmwareImage)

        // A provider stream that gives the image in two parts, and counts only the first as available.
        val uri = Uri.parse("content://images/ring.img")
        val bytes = image(700).readBytes()
        shadowOf(context.contentResolver).registerInputStream(uri,
            SequenceInputStream(ByteArrayInputStream(bytes, 0, 300), ByteArrayInputStream(bytes, 300, 400)))
        results.clear()
        api.upgradeApi().upgrade(null, uri) { results.add(it.state to it.value) }
        settle(5_000)
        assertEquals(UPGRADE_STATE_SUCCESS to 100, results.last())
        assertArrayEquals(bytes, ring.firmwareImage)
    }

    @Test
    fun corruptImageAndMissingServiceEndInErrors() {
        connect()
        api.upgradeApi().upgrade(image(600, header = false).path, null) { results.add(it.state to it.value) }
        settle(5_000)
        assertEquals(UPGRADE_STATE_ERROR to UPGRADE_ERROR_INVALID_IMAGE_HEADER, results.last())
        assertEquals(listOf(UPGRADE_STATE_STARTED, UPGRADE_STATE_ERROR), results.map { it.first })

        results.clear()
        connect("C0:FF:EE:00:00:09") { servesSuota = false }
        api.upgradeApi().upgrade(image(100).path, null) { results.add(it.state to it.value) }
        settle()
        // Without the SUOTA service, the error is the only state reported, with no start before
        // it.
        assertEquals(listOf(UPGRADE_STATE_ERROR to UPGRADE_ERROR_SERVICE_NOT_FOUND), results)

        results.clear()
        connect("C0:FF:EE:00:00:0A") { failReads = true }
        api.upgradeApi().upgrade(image(100).path, null) { results.add(it.state to it.value) }
        settle()
        assertEquals(UPGRADE_STATE_ERROR to UPGRADE_ERROR_COMMUNICATION, results.last())
    }

    @Test
    fun advertsParseToTheirFields() {
        val manufacturer = ByteArray(31).also {
            it[10] = 0xFF.toByte(); it[11] = 0xA5.toByte(); it[12] = 0x0D
            // Byte 21 has its top bit set and holds 35, giving 1 and 35. Of byte 22 (0x23) only
            // the low nibble 3 reaches the result, as 0x12 gives 2 below.
            it[19] = 4; it[20] = 10; it[21] = (0x80 or 35).toByte(); it[22] = 0x23
            // The last six bytes start with two zeros, and the four after them become the
            // lowercase hex id 1a2b3c4d.
            byteArrayOf(0, 0, 0x1A, 0x2B, 0x3C, 0x4D).copyInto(it, 23)
        }
        assertEquals(ScanRecordInfo("0x0DA5", 4, 10, 1, 35, 3, byteArrayOf(0xA5.toByte(), 0x0D), "1A2B3C4D".lowercase()),
            manufacturer.parseScanRecord())
        val plain = ByteArray(20).also { it[9] = 0x09; it[10] = 0xFF.toByte(); it[15] = 2; it[16] = 8; it[17] = 60; it[18] = 0x12 }
        assertEquals(ScanRecordInfo(null, 2, 8, 0, 60, 2), plain.parseScanRecord())
        // With byte 9 cleared, only the first two fields are parsed.
        plain[9] = 0
        assertEquals(ScanRecordInfo(null, 2, 8), plain.parseScanRecord())
        @Suppress("DEPRECATION")
        assertEquals(2 to 8, plain.toColorSize())

        // Standard AD structures: flags, then a complete list of 16-bit UUIDs holding 0x180F and
        // 0xFEF5, the short form of SUOTA_SERVICE.
        val list16 = byteArrayOf(2, 0x01, 0x06, 5, 0x03, 0x0F, 0x18, 0xF5.toByte(), 0xFE.toByte())
        assertTrue(list16.matchFromAdvertisementData())
        val uuid = java.util.UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb")
        val list128 = java.nio.ByteBuffer.allocate(18).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put(17).put(0x07).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        assertTrue(list128.matchFromAdvertisementData())
        assertFalse(byteArrayOf(3, 0x03, 0x0F, 0x18).matchFromAdvertisementData())
    }
}
