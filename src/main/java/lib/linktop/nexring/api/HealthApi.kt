package lib.linktop.nexring.api

/**
 * PPG and ECG results arrive through the listeners set here. Every ACK result callback is optional
 * and may be null.
 */
interface HealthApi {

    /**
     * 开始PPG测量，结果通过[OnPPGReadingsListener]回调
     *
     * Attention: be sure to call [cancelTakePPGReadings] when exit the page refer to the method
     *
     * */
    fun takePPGReadings(onlyHr: Boolean)

    /**
     * 取消PPG测量
     *
     * */
    fun cancelTakePPGReadings()

    /**
     * Accepts null. Readings started by takePPGReadings are reported to this listener.
     */
    fun setOnPGReadingsListener(listener: OnPPGReadingsListener?)

    /**
     * Query this before takePPGReadings so a running PPG measurement is not started twice.
     */
    fun isTakingPPGReadings(): Boolean

    /**
     * 获取体温数据
     * */
    fun getFingerTemperature(result: ((Double) -> Unit)?)

    /**
     * 开启健身模式
     *
     * @返回的字段
     * result：ACK的结果
     * */
    fun startWorkoutMode(interval: Int, duration: Int, isRunning: Boolean, result: ((Int) -> Unit)?)

    /**
     * 关闭健身模式
     *
     * @返回的字段
     * result：ACK的结果
     * */
    fun endWorkoutMode(result: ((Int?) -> Unit)?)

    /**
     * Accepts null. Lead status, samples and results from startECG are reported to this listener.
     */
    fun setOnECGMeasurementListener(listener: OnECGMeasurementListener?)

    /**
     * 开始心电测量
     *
     * @返回的字段
     * code：ACK的结果
     * */
    fun startECG(sampleRate: Int, pgaGain: Int, dataSrc: Int, result: ((Int) -> Unit)?)

    /**
     * 结束心电测量
     *
     * @返回的字段
     * code：ACK的结果
     * */
    fun endECG(result: ((Int) -> Unit)?)

    /**
     * 开始接收PPG数据
     *
     * @返回的字段
     * code：ACK的结果
     * */
    fun startReceivePPGData(led: Int, autoAdjustBrightness: Boolean, sps: Int, result: ((Int) -> Unit)?, sensorValues: ((Array<Int>) -> Unit)?, status: ((Pair<Boolean, Boolean>) -> Unit)?)

    /**
     * 结束接收PPG数据
     *
     * @返回的字段
     * code：ACK的结果
     * */
    fun endReceivePPGData(result: ((Int) -> Unit)?)
}
