package lib.linktop.nexring

import android.bluetooth.BluetoothGatt

object DeviceCacheHelper {
    /**
     * Clears Android's cache of the gatt's services (BluetoothGatt.refresh, hidden from apps, so it
     * is called by reflection), so the next connection discovers them anew. False when there is no
     * gatt or the platform refuses.
     */
    fun refreshGattCache(gatt: BluetoothGatt?): Boolean {
        if (gatt == null) {
            return false
        }
        return try {
            gatt.javaClass.getMethod("refresh").invoke(gatt) as Boolean
        } catch (e: Exception) {
            NexRingProtocol.logError("DeviceCacheHelper", "refreshGattCache failed", e)
            false
        }
    }
}
