/*
 * The library's example, run with `mvn -q test -Pexample`: an app's part, with Robolectric as the
 * Android host and the ring stand-in (stubs/ring) as the ring.
 */
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.os.Looper
import java.time.Duration
import java.util.ArrayList
import java.util.Calendar
import lib.linktop.nexring.api.NexRingBluetoothGattCallback
import lib.linktop.nexring.api.NexRingManager
import lib.linktop.nexring.api.OnSleepDataLoadListener
import lib.linktop.nexring.api.SleepData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ringstandin.RingStandIn

/**
 * Robolectric supplies the Android classes and a main looper whose clock the test moves forward by
 * hand through drain.
 */
@RunWith(RobolectricTestRunner::class)
class RingExample {
    private val address = "C0:FF:EE:00:00:01"

    /**
     * Moves the main looper's clock forward by ms, 2000 by default, and runs each task due in that
     * span, so the callbacks and results queued on it are delivered.
     */
    private fun drain(ms: Long = 2_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        // The ring: a night of readings, one every 10 minutes from 23:00.
        val night = RingStandIn.seconds(2026, 12, 16, 23, 0)
        RingStandIn(address).apply {
            // Holds 48 readings 600 s apart, so the last one (i = 47) comes 28,200 s, or 7 h 50
            // min, after the first. hr cycles through 55..66 and hrv through 40..46.
            for (i in 0 until 48) history.add(RingStandIn.Entry(ts = night + i * 600, hr = 55 + i % 12, hrv = 40 + i % 7, rr = 14))
        }.install()

        val context = RuntimeEnvironment.getApplication()
        NexRingManager.init(context)
        val api = NexRingManager.get()
        val callback = object : NexRingBluetoothGattCallback(api) {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Discovery starts only once the device is connected; other states are ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // The gatt is handed to the api before registerRingService is called.
                api.setBleGatt(gatt)
                api.registerRingService()
            }
        }
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, callback)
        // Lets the connect, discovery and registration callbacks run before the registration state
        // is printed.
        drain()
        println("ring service registered: ${api.isRingServiceRegistered()}")

        api.deviceApi().getDeviceInfo { println("device info: $it") }
        api.deviceApi().getBatteryInfo { println("battery: $it") }
        api.settingsApi().timestampSync(System.currentTimeMillis()) { println("time sync result: $it") }
        drain()

        api.sleepApi().setOnSleepDataLoadListener(object : OnSleepDataLoadListener {
            override fun onSyncDataFromDevice(state: Int, progressInPercent: Int) {
                // In state 1, progress is printed only at multiples of 25; any other state always
                // prints.
                if (state != 1 || progressInPercent % 25 == 0) println("history sync: state $state, $progressInPercent%")
            }

            override fun onSyncDataError(errorCode: Int) = println("history sync error $errorCode")

            override fun onOutputNewSleepData(sleepData: ArrayList<SleepData>?) =
                sleepData.orEmpty().forEach { println("sleep: ${it.startTs}..${it.endTs}, ${it.duration} ms, hr ${it.hr}") }
        })
        api.sleepApi().syncDataFromDev()
        // History sync gets a longer window. The real-time sleep then lets work off the main
        // looper finish, and the last drain delivers what that work posted.
        drain(8_000)
        Thread.sleep(500)
        drain()

        // Six hours after the first reading. dayStart clears that time's hour and minute, and the
        // query ends at dayStart + 86,400,000 - 1, one millisecond short of a day later.
        val day = Calendar.getInstance().apply { timeInMillis = (night + 6 * 3600) * 1000 }
        val dayStart = (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }.timeInMillis
        api.sleepApi().getHrList(address, dayStart, dayStart + 86_400_000 - 1) { result ->
            println("heart rate of ${day.time}: ${result?.first}, ${result?.second?.size} readings")
        }
        NexRingManager.destroy()
    }
}
