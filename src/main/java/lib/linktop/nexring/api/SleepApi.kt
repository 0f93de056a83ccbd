package lib.linktop.nexring.api

import java.util.Calendar
import lib.linktop.nexring.sleep.db.Historical

/**
 * Sleep API Interface
 * 
 * Define interfaces for sleep and health data related functions
 */
interface SleepApi {

    /**
     * Minimum heart rate setting
     */
    var minHr: Int

    /**
     * Set sleep data load listener
     * 
     * @param listener Sleep data load listener
     */
    fun setOnSleepDataLoadListener(listener: OnSleepDataLoadListener?)

    /**
     * Sync data from device
     */
    fun syncDataFromDev()

    /**
     * Get day count
     *
     * @param btMac Bluetooth MAC address
     * @param result Callback returns the count
     */
    fun getDayCount(btMac: String, result: ((Int) -> Unit)?)

    /**
     * Get resting heart rate
     * 
     * @param btMac Bluetooth MAC address
     * @param calendar Calendar for specific date
     * @param result Callback returns resting heart rate
     */
    fun getRhr(btMac: String, calendar: Calendar, result: ((Int?) -> Unit)?)

    /**
     * Get resting heart rate II
     *
     * @param btMac Bluetooth MAC address
     * @param calendar Calendar for specific date
     * @param result Callback returns resting heart rate
     */
    fun getRhrII(btMac: String, calendar: Calendar, result: ((Int?) -> Unit)?)
    
    /**
     * Get total daily steps
     * 
     * @param btMac Bluetooth MAC address
     * @param calendar Calendar for specific date
     * @param result Callback returns IntData containing total steps
     */
    fun getTotalSteps(btMac: String, calendar: Calendar, result: ((IntData?) -> Unit)?)
    
    /**
     * Get heart rate list (time series data)
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns Pair of statistics and data list
     */
    fun getHrList(btMac: String, startTs: Long, endTs: Long, result: ((Pair<Statistics, List<IntData>>?) -> Unit)?)
    
    /**
     * Get HRV list (time series data)
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns Pair of statistics and data list
     */
    fun getHrvList(btMac: String, startTs: Long, endTs: Long, result: ((Pair<Statistics, List<IntData>>?) -> Unit)?)

    /**
     * Get finger temperature list (time series data)
     *
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns Pair of statistics and data list
     */
    fun getFingerTemperatureList(btMac: String, startTs: Long, endTs: Long, result: ((Pair<Statistics, List<DoubleData>>?) -> Unit)?)

    /**
     * Get steps list
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns data list
     */
    fun getStepsList(btMac: String, startTs: Long, endTs: Long, result: ((List<IntData>?) -> Unit)?)
    
    /**
     * Get RR list (time series data)
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns data list
     */
    fun getRRList(btMac: String, startTs: Long, endTs: Long, result: ((List<IntData>?) -> Unit)?)
    
    /**
     * Get SpO2 list (time series data)
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns data list
     */
    fun getSpo2List(btMac: String, startTs: Long, endTs: Long, result: ((List<IntData>?) -> Unit)?)
    
    /**
     * Get history battery level list (time series data)
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns data list
     */
    fun getHistoryBatteryLevelList(btMac: String, startTs: Long, endTs: Long, result: ((List<IntData>?) -> Unit)?)
    
    /**
     * Get sleep data for specific date
     * 
     * @param btMac Bluetooth MAC address
     * @param calendar Calendar for specific date
     * @param result Callback returns array list of sleep data
     */
    fun getSleepDataByDate(btMac: String, calendar: Calendar, result: ((ArrayList<SleepData>?) -> Unit)?)
    
    /**
     * Get workout data
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param result Callback returns Pair of statistics and workout data list
     */
    fun getWorkoutData(btMac: String, startTs: Long, endTs: Long, result: ((Pair<Statistics, List<WorkoutData>>?) -> Unit)?)
    
    /**
     * Get historical data list
     * 
     * @param btMac Bluetooth MAC address
     * @param startTs Start timestamp
     * @param endTs End timestamp
     * @param queryAll Whether to query all data
     * @return History data list, or null
     */
    fun getHistoricalList(btMac: String, startTs: Long, endTs: Long, queryAll: Boolean): List<Historical>?
}
