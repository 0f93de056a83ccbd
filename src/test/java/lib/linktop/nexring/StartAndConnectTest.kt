/*
 * Checks that the manager wires up its controllers and database, and that destroy ends the API. It
 * also checks that connecting turns on notifications on the ring characteristic and routes valid
 * frames from the connected gatt to the API listeners, and that unregistering or clearing the gatt
 * undoes this. The PPG listener records each reading as state, spo2 (-1 when null), heart rate and
 * hrv, so results compare as plain lists.
 */
package lib.linktop.nexring

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattDescriptor
import lib.linktop.nexring.api.NexRingManager
import lib.linktop.nexring.api.OnPPGReadingsListener
import lib.linktop.nexring.sleep.db.Historical
import lib.linktop.nexring.sleep.db.NexRingDatabase
import lib.linktop.nexring.work.RingGattManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import ringstandin.RingStandIn

class StartAndConnectTest : RingTestBase() {
    private val readings = mutableListOf<IntArray>()
    private val listener = object : OnPPGReadingsListener {
        override fun onTakePPGReadingsStarted() {}
        override fun onTakePPGReadingsCanceled() {}
        override fun onCallbackPPGReadings(state: Int, spo2: Int?, heartRate: Int, hrv: Int) {
            readings.add(intArrayOf(state, spo2 ?: -1, heartRate, hrv))
        }
        override fun onTakePPGReadingsError(errorCode: Int) {}
        override fun onOutputRawData(raw: Int) {}
        override fun onOutputRawData(ir: Int, red: Int) {}
    }

    @Test
    fun startOpensTheDatabaseAndDestroyEndsTheApi() {
        // The public API object is cast to the internal manager so its controller getters can be
        // compared by identity with what the API returns.
        val manager = api as lib.linktop.nexring.NexRingManager
        assertSame(manager.getHealthController(), api.healthApi())
        assertSame(manager.getDeviceController(), api.deviceApi())
        assertSame(manager.getSecurityController(), api.securityApi())
        assertSame(manager.getSettingsController(), api.settingsApi())
        assertSame(manager.getUpgradeController(), api.upgradeApi())
        assertTrue(api.sleepApi() is lib.linktop.nexring.sleep.SleepDataSync)
        val dao = NexRingDatabase.singleton.getHistoricalDao()!!
        // A row inserted and loaded back for device "AA" shows the singleton's database is usable
        // before destroy.
        dao.insert(Historical(1000L, "d", "AA", 1, 70, null, 30, 97, 10, 36.5, 14, 0, 5, 80, 0, 1))
        assertEquals(70, dao.load("AA").single().hr)
        NexRingManager.destroy()
        // After destroy, get() throws, which runCatching turns into a failure.
        assertTrue(runCatching { NexRingManager.get() }.isFailure)
    }

    @Test
    fun connectRegistersAndDispatchesFrames() {
        val ring = connect()
        assertTrue(api.isRingServiceRegistered())
        val ccc = gatt.getService(NexRingProtocol.getPrimaryServiceUuid())
            .getCharacteristic(NexRingProtocol.getCharacteristicUuid()).getDescriptor(RingGattManager.CCC_DESCRIPTOR_UUID)
        // The client configuration descriptor holds the enable value while the service is
        // registered, and the disable value after unregistering below.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc.value)
        // A frame written by the library is answered by the ring and dispatched to the device worker.
        assertEquals(ring.sn, result<String> { api.deviceApi().getSN(it) })

        api.healthApi().setOnPGReadingsListener(listener)
        val good = RingStandIn.pack(0x83, 97, 71, 40, 0, 2)
        // Only the last of the 20 frame bytes is altered, and the expected readings show that the
        // library drops this frame.
        val bad = good.copyOf().also { it[19] = (it[19] + 1).toByte() }
        notifyFrames(good, RingStandIn.pack(0x83, 96, 72, 41, 0, 2))
        notifyFrames(bad)
        settle()
        assertEquals(listOf(listOf(2, 97, 71, 40), listOf(2, 96, 72, 41)), readings.map { it.toList() })

        // Events of another gatt are ignored.
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02")
            .connectGatt(context, false, callback)
        val characteristic = gatt.getService(NexRingProtocol.getPrimaryServiceUuid())
            .getCharacteristic(NexRingProtocol.getCharacteristicUuid())
        characteristic.value = good
        // The same callback receives a change from a second gatt on another address. The count
        // stays at 2, so the library checks which gatt sent an event before dispatching it.
        callback.onCharacteristicChanged(other, characteristic, good)
        settle()
        assertEquals(2, readings.size)

        api.unregisterRingService()
        assertFalse(api.isRingServiceRegistered())
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, ccc.value)
    }

    @Test
    fun nullGattClearsTheConnectionState() {
        connect()
        val manager = api as lib.linktop.nexring.NexRingManager
        assertEquals(3800, result<lib.linktop.nexring.api.BatteryInfo> { api.deviceApi().getBatteryInfo(it) }!!.voltage)
        val syncStates = mutableListOf<Int>()
        api.sleepApi().setOnSleepDataLoadListener(object : lib.linktop.nexring.api.OnSleepDataLoadListener {
            override fun onSyncDataFromDevice(state: Int, progressInPercent: Int) { syncStates.add(state) }
            override fun onSyncDataError(errorCode: Int) {}
            override fun onOutputNewSleepData(sleepData: java.util.ArrayList<lib.linktop.nexring.api.SleepData>?) {}
        })
        api.sleepApi().syncDataFromDev()
        // The upgrade is begun only so that an OTA callback exists for setBleGatt(null) to clear.
        api.upgradeApi().upgrade(java.io.File.createTempFile("image", ".img").path, null, null)
        assertTrue(manager.getUpgradeController().getOtaCallback() != null)
        api.setBleGatt(null)
        assertNull(manager.getGattManager().getGatt())
        assertFalse(api.isRingServiceRegistered())
        assertNull(manager.getUpgradeController().getOtaCallback())
        // The history request's timeout was cancelled with the connection.
        settle(6_000)
        assertTrue(syncStates.isEmpty())
        // Nothing reaches the workers without a gatt.
        api.healthApi().setOnPGReadingsListener(listener)
        notifyFrames(RingStandIn.pack(0x83, 97, 71, 40, 0, 2))
        settle()
        assertTrue(readings.isEmpty())
    }
}
