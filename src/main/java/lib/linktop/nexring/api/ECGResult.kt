/*
 * Immutable ECG measurement result passed to OnECGMeasurementListener.onReceivedECGResult; the
 * metric fields are nullable, while arrhythmia, signalQuality and the Boolean flags always hold a
 * value.
 */
package lib.linktop.nexring.api

data class ECGResult(
    val hr: Int?,
    val avgHr: Int?,
    val arrhythmia: Int,
    val isLowAmplitude: Boolean,
    val isSignificantNoise: Boolean,
    val isUnstableSignal: Boolean,
    val isNotEnoughData: Boolean,
    val rmssd: Int?,
    val sdnn: Int?,
    val stress: Int?,
    val bmr: Int?,
    val activeCal: Int?,
    val signalQuality: Int,
    val isPresent: Boolean,
    val isAlive: Boolean
)
