/*
 * Receives ECG lead-on status, each raw data sample and the final ECGResult.
 */
package lib.linktop.nexring.api

interface OnECGMeasurementListener {

    fun onReceiveECGLeadStatus(isLeadON: Boolean)

    fun onReceivedECGData(data: Int)

    fun onReceivedECGResult(result: ECGResult)
}
