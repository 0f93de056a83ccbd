/*
 * Reports sleep-data sync from the device: state with percent progress, error codes, and newly
 * produced SleepData, which may be null.
 */
package lib.linktop.nexring.api

import java.util.ArrayList

interface OnSleepDataLoadListener {

    /**
     * sync sleep data from device
     */
    fun onSyncDataFromDevice(state: Int, progressInPercent: Int)

    fun onSyncDataError(errorCode: Int)

    fun onOutputNewSleepData(sleepData: ArrayList<SleepData>?)
}
