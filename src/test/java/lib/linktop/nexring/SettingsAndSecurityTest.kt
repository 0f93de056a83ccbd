package lib.linktop.nexring

import java.util.Calendar
import lib.linktop.nexring.api.OEM_AUTHENTICATION_FAILED_FOR_DECRYPT
import lib.linktop.nexring.api.OEM_AUTHENTICATION_FAILED_FOR_SN_NULL
import lib.linktop.nexring.api.OEM_AUTHENTICATION_START
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import ringstandin.RingStandIn

class SettingsAndSecurityTest : RingTestBase() {
    @Test
    fun timestampSyncSendsSecondsAndLocalDate() {
        val ring = connect()
        val ts = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 4, 5, 6, 7) }.timeInMillis
        assertEquals(0, result<Int> { api.settingsApi().timestampSync(ts, it) })
        assertEquals(ts / 1000, ring.syncedSeconds)
        assertArrayEquals(byteArrayOf(0xEA.toByte(), 0x07, 3, 4, 5, 6, 7), ring.syncedDate)
    }

    @Test
    fun ackResultIsWidenedByItsErrorAndDeliveredOnce() {
        val ring = connect { failNext[4] = 3 }
        val results = mutableListOf<Int>()
        api.settingsApi().timestampSync(System.currentTimeMillis()) { results.add(it) }
        settle()
        // A second, successful ack arrives after the failed result was delivered, and it must not
        // reach the callback again.
        notifyFrames(RingStandIn.pack(0x80, 4, 0, 0, 0))
        settle()
        assertEquals(listOf(5), results)
        // 0 is still an entry, so failNext.remove gives a non-null error: the ack carries result 1
        // with error 0, and the library reports 1.
        ring.failNext[4] = 0
        assertEquals(1, result<Int> { api.settingsApi().timestampSync(System.currentTimeMillis(), it) })

        // Two acks before the result is delivered still give it once.
        results.clear()
        api.settingsApi().timestampSync(0) { results.add(it) }
        notifyFrames(RingStandIn.pack(0x80, 4, 0, 0, 0), RingStandIn.pack(0x80, 4, 0, 0, 0))
        settle()
        assertEquals(listOf(0), results)
        // A callback that registers the next one for the same command keeps it.
        results.clear()
        api.settingsApi().timestampSync(0) { results.add(it); api.settingsApi().timestampSync(0) { r -> results.add(r + 10) } }
        settle()
        assertEquals(listOf(0, 10), results)
    }

    @Test
    fun healthMeasurementDurationIsClampedAndReadBack() {
        val ring = connect { healthDuration = 40; hrParams = intArrayOf(61, 101, 6) }
        assertEquals(40, result<Int> { api.settingsApi().getHealthMeasurementDuration(it) })
        assertEquals(0, result<Int> { api.settingsApi().setHealthMeasurementDuration(5, it) })
        assertEquals(10, result<Int> { api.settingsApi().getHealthMeasurementDuration(it) })
        api.settingsApi().setHealthMeasurementDuration(200, null)
        settle()
        assertEquals(180, ring.healthDuration)
        // The heart-rate parameters last read go back unchanged.
        assertArrayEquals(intArrayOf(61, 101, 6), ring.hrParams)
    }

    @Test
    fun ppgParamsAreSetAndReadBack() {
        connect { ppgSpo2Idx = 0 }
        assertEquals(Pair(false, 1), result<Pair<Boolean, Int>> { api.settingsApi().getPPGParams(it) })
        assertEquals(0, result<Int> { api.settingsApi().setPPGParams(true, 3, it) })
        assertEquals(Pair(true, 3), result<Pair<Boolean, Int>> { api.settingsApi().getPPGParams(it) })
    }

    @Test
    fun spo2ScheduleIsSetAndReadBack() {
        connect()
        assertEquals(Pair(false, 60), result<Pair<Boolean, Int>> { api.settingsApi().getSpoMeasurementParam(it) })
        assertEquals(0, result<Int> { api.settingsApi().setSpoMeasurementParam(true, 30, it) })
        assertEquals(Pair(true, 30), result<Pair<Boolean, Int>> { api.settingsApi().getSpoMeasurementParam(it) })
    }

    @Test
    fun oemStatusIsTheRings() {
        val ring = connect()
        assertEquals(false, result<Boolean> { api.securityApi().checkOemAuthenticationStatus(it) })
        ring.oemAuthenticated = true
        assertEquals(true, result<Boolean> { api.securityApi().checkOemAuthenticationStatus(it) })
    }

    @Test
    fun oemAuthenticationIsRefusedWithoutTheLicenceKey() {
        val ring = connect()
        val codes = mutableListOf<Int>()
        api.securityApi().authenticateOem { codes.add(it) }
        settle()
        // OemAuth.decrypt always returns null in this build, so the run stops at the decrypt
        // refusal after its start code.
        assertEquals(listOf(OEM_AUTHENTICATION_START, OEM_AUTHENTICATION_FAILED_FOR_DECRYPT), codes)

        codes.clear()
        ring.sn = ""
        api.securityApi().authenticateOem { codes.add(it) }
        settle()
        assertEquals(listOf(OEM_AUTHENTICATION_START, OEM_AUTHENTICATION_FAILED_FOR_SN_NULL), codes)
    }
}
