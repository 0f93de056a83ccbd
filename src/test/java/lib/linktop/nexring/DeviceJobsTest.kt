/*
 * Drives the device API through connect and result from RingTestBase against a configured
 * RingStandIn, and checks that each callback value matches what the ring was set up with. Bind
 * state, battery, device info and serial number are read through result, which settles the main
 * looper before it returns. Reboot, shutdown and factory reset take no callback, so that test
 * settles on its own and then reads the ring's recorded events. The battery tests also fix the
 * numbers of BatteryDischargeTable, which the charging case takes its level from.
 */
package lib.linktop.nexring

import lib.linktop.nexring.api.BATTERY_STATE_CHARGING
import lib.linktop.nexring.api.BATTERY_STATE_DISCHARGING
import lib.linktop.nexring.api.BatteryInfo
import lib.linktop.nexring.api.CHARGING_MODE_UNKNOWN
import lib.linktop.nexring.api.DeviceInfo
import lib.linktop.nexring.work.BatteryDischargeTable
import org.junit.Assert.assertEquals
import org.junit.Test
import ringstandin.RingStandIn

class DeviceJobsTest : RingTestBase() {
    @Test
    fun bindStateFollowsBindAndUnbind() {
        connect()
        // Bind and unbind each report 0, and the state read after each call follows it, so the
        // ring keeps its bound flag between calls.
        assertEquals(false, result<Boolean> { api.deviceApi().getBindState(it) })
        assertEquals(0, result<Int> { api.deviceApi().bind(it) })
        assertEquals(true, result<Boolean> { api.deviceApi().getBindState(it) })
        assertEquals(0, result<Int> { api.deviceApi().unbind(it) })
        assertEquals(false, result<Boolean> { api.deviceApi().getBindState(it) })
    }

    @Test
    fun batteryInfoComesFromTheRingsVoltage() {
        connect { batteryMv = 4200 }
        // 4200 mV maps to level 100, and with charging left unset the state is discharging.
        assertEquals(BatteryInfo(4200, 100, BATTERY_STATE_DISCHARGING), result<BatteryInfo> { api.deviceApi().getBatteryInfo(it) })
    }

    @Test
    fun chargingVoltageIsLoweredUntilTheLevelIsOverHalf() {
        // The ring returned by connect stays live, so a later change to batteryMv changes what the
        // next getBatteryInfo reads.
        val ring = connect { batteryMv = 3800; charging = true }
        // No level known yet: 3800 mV while charging reads as 3700 mV.
        val first = result<BatteryInfo> { api.deviceApi().getBatteryInfo(it) }!!
        assertEquals(BatteryInfo(3800, BatteryDischargeTable.dischargeLevel(3700), BATTERY_STATE_CHARGING), first)
        ring.batteryMv = 4000
        // The last level, from 3700 mV, was not over 50, so 4000 mV is again read 100 mV lower.
        assertEquals(BatteryDischargeTable.dischargeLevel(3900), result<BatteryInfo> { api.deviceApi().getBatteryInfo(it) }!!.level)
        ring.batteryMv = 4100
        // The last level was over 50, so the plain lookup applies.
        assertEquals(BatteryDischargeTable.dischargeLevel(4100), result<BatteryInfo> { api.deviceApi().getBatteryInfo(it) }!!.level)
    }

    @Test
    fun voltageToLevelTable() {
        assertEquals(100, BatteryDischargeTable.dischargeLevel(4250))
        assertEquals(47, BatteryDischargeTable.dischargeLevel(3800))
        assertEquals(0, BatteryDischargeTable.dischargeLevel(2900))
        // With the second argument true and the third false, 4200 mV gives 92, below the 100 that
        // dischargeLevel gives for it, while 4230 mV still reaches 100; with the third argument
        // true, 4200 mV gives 100.
        assertEquals(92, BatteryDischargeTable.dischargeLevelAdjusted(4200, true, false))
        assertEquals(100, BatteryDischargeTable.dischargeLevelAdjusted(4230, true, false))
        assertEquals(100, BatteryDischargeTable.dischargeLevelAdjusted(4200, true, true))
    }

    @Test
    fun deviceInfoHasEveryFieldFromTheFrames() {
        connect {
            // chargingMode 0xFF comes back as CHARGING_MODE_UNKNOWN, firmware 3, 0, 12 becomes
            // "3.0.12", and the six address bytes print as upper-case hex in the given order.
            color = 3; size = 11; model = 0x22; firmware = intArrayOf(3, 0, 12); chargingMode = 0xFF
            generation = 0; supportsWorkout = false; supportsEcg = true; cat = ""
            bluetoothAddressBytes = byteArrayOf(0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F)
        }
        assertEquals(
            DeviceInfo(3, 11, 0x22, "0A:1B:2C:3D:4E:5F", "3.0.12", CHARGING_MODE_UNKNOWN, null, null, false, true),
            result<DeviceInfo> { api.deviceApi().getDeviceInfo(it) }
        )
    }

    @Test
    fun serialNumberIsReadOrEmpty() {
        val ring = connect { sn = "ABC123" }
        assertEquals("ABC123", result<String> { api.deviceApi().getSN(it) })
        // An empty serial number is delivered as an empty string, not as null.
        ring.sn = ""
        assertEquals("", result<String> { api.deviceApi().getSN(it) })
    }

    @Test
    fun rebootResetAndShutdownReachTheRing() {
        val ring = connect { bound = true; history.add(RingStandIn.Entry(ts = 1_800_000_000, hr = 60)) }
        // None of these three calls takes a callback, so settle must run before the ring is read;
        // events keeps them in call order.
        api.deviceApi().reboot()
        api.deviceApi().shutdown()
        api.deviceApi().factoryReset()
        settle()
        assertEquals(listOf("reboot", "shutdown", "factoryReset"), ring.events)
        // The factory reset also clears the bound flag and the history row added in connect.
        assertEquals(false, ring.bound)
        assertEquals(0, ring.history.size)
    }
}
