package lib.linktop.nexring

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import java.time.Duration
import lib.linktop.nexring.api.NexRingBluetoothGattCallback
import lib.linktop.nexring.api.NexRingManager
import lib.linktop.nexring.api.NexRingManagerApi
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ringstandin.RingStandIn

/** Starts the library as an app does and connects it to a ring stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class RingTestBase {
    lateinit var api: NexRingManagerApi
    lateinit var gatt: BluetoothGatt
    lateinit var callback: NexRingBluetoothGattCallback
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startLibrary() {
        NexRingManager.init(context)
        api = NexRingManager.get()
    }

    @After
    fun stopLibrary() {
        NexRingManager.destroy()
    }

    fun connect(address: String = "C0:FF:EE:00:00:01", configure: RingStandIn.() -> Unit = {}): RingStandIn {
        val ring = RingStandIn(address).apply(configure).install()
        callback = object : NexRingBluetoothGattCallback(api) {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                api.setBleGatt(gatt)
                api.registerRingService()
            }
        }
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, callback)
        settle()
        return ring
    }

    /** Runs what is posted to the main looper over the next ms milliseconds. */
    fun settle(ms: Long = 2_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Calls an API with a result callback and returns what it delivered (or null). */
    fun <T> result(call: ((T) -> Unit) -> Unit): T? {
        var value: T? = null
        call { value = it }
        settle()
        return value
    }

    /** Hands frames to the library as if the ring had notified them in one value. */
    fun notifyFrames(vararg frames: ByteArray) {
        val characteristic: BluetoothGattCharacteristic = gatt.getService(NexRingProtocol.getPrimaryServiceUuid())
            .getCharacteristic(NexRingProtocol.getCharacteristicUuid())
        val value = frames.reduce { a, b -> a + b }
        characteristic.value = value
        callback.onCharacteristicChanged(gatt, characteristic, value)
    }
}
