package lib.linktop.nexring.api

/**
 * Settings API Interface
 * 
 * Define interfaces for device settings related functions
 */
interface SettingsApi {

    /**
     * Sync time to device
     * 
     * @param timestamp Timestamp to set
     * @param result Callback, returns int status code
     */
    fun timestampSync(timestamp: Long, result: ((Int) -> Unit)?)

    /**
     * Get health measurement duration
     *
     * @param result Callback, returns duration
     */
    fun getHealthMeasurementDuration(result: ((Int) -> Unit)?)

    /**
     * Set health measurement duration
     *
     * @param duration Duration
     * @param result Callback, returns int status code
     */
    fun setHealthMeasurementDuration(duration: Int, result: ((Int) -> Unit)?)

    /**
     * Get PPG parameters
     *
     * @param result Callback, returns Pair<Boolean, Int> containing whether to output raw data and sampling rate code
     *               - First: Whether to output raw data
     *               - Second: Sampling rate code
     */
    fun getPPGParams(result: ((Pair<Boolean, Int>) -> Unit)?)

    /**
     * Set PPG parameters
     *
     * @param outputRawData Whether to output raw data
     * @param samplingRateCode Sampling rate code
     * @param result Callback, returns int status code
     */
    fun setPPGParams(outputRawData: Boolean, samplingRateCode: Int, result: ((Int) -> Unit)?)

    /**
     * Get scheduled SpO2 measurement parameters
     *
     * @param result Callback, returns Pair<Boolean, Int>
     *   - First: Whether scheduled measurement is enabled
     *   - Second: Measurement interval
     */
    fun getSpoMeasurementParam(result: ((Pair<Boolean, Int>) -> Unit)?)

    /**
     * Set scheduled SpO2 measurement parameters
     *
     * @param on Whether to enable scheduled measurement
     * @param interval Measurement interval
     * @param result Callback, returns int status code
     */
    fun setSpoMeasurementParam(on: Boolean, interval: Int, result: ((Int) -> Unit)?)
}
