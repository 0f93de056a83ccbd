package lib.linktop.nexring.api

/**
 * spo2 may be null, but heartRate and hrv are always given. Raw data comes as one channel or as ir
 * and red.
 */
interface OnPPGReadingsListener {
     fun onTakePPGReadingsStarted()
     fun onTakePPGReadingsCanceled()

     /**
      * @param state 状态
      * @param spo2 血氧
      * @param heartRate 心率
      * @param hrv 心率变异性
      * */
     fun onCallbackPPGReadings(state: Int, spo2: Int?, heartRate: Int, hrv: Int)

     fun onTakePPGReadingsError(errorCode: Int)

     /**
      * 输出一路原始数据
      * */
     fun onOutputRawData(raw: Int)

    /**
     * 输出ir、red两路原始数据
     * */
    fun onOutputRawData(ir: Int, red: Int)
}
