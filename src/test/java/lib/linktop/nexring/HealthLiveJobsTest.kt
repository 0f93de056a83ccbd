/*
 * Exercises the live measurements of the health API: PPG readings, raw PPG streams, ECG, finger
 * temperature and workout mode. Each is started against a RingStandIn configured with the values
 * it should send. The PPG and ECG listeners only record what they receive, into events or their
 * own fields, so each test compares the recorded sequence after settle has run the posted
 * main-looper work. Short timed settles cut a stream partway to check that cancel and end stop
 * further delivery.
 */
package lib.linktop.nexring

import lib.linktop.nexring.api.ECGResult
import lib.linktop.nexring.api.ECG_DATA_SRC_FILTERED_WITH_RESULT
import lib.linktop.nexring.api.ECG_DATA_SRC_RAW
import lib.linktop.nexring.api.ECG_DATA_SRC_RAW_WITH_RESULT
import lib.linktop.nexring.api.OnECGMeasurementListener
import lib.linktop.nexring.api.OnPPGReadingsListener
import lib.linktop.nexring.api.PGA_GAIN_1VV
import lib.linktop.nexring.api.PGA_GAIN_16VV
import lib.linktop.nexring.api.PPG_LED_RED
import lib.linktop.nexring.api.PPG_SPS_100
import lib.linktop.nexring.api.SAMPLE_RATE_500HZ
import lib.linktop.nexring.api.SAMPLE_RATE_512HZ
import lib.linktop.nexring.api.toClockSourceBytes
import lib.linktop.nexring.api.toECGVoltage
import lib.linktop.nexring.api.toSampleRateBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthLiveJobsTest : RingTestBase() {
    /**
     * Every ppgListener callback appends one string, so both the order and the arguments can be
     * checked in a single assertEquals.
     */
    private val events = mutableListOf<String>()
    private val ppgListener = object : OnPPGReadingsListener {
        override fun onTakePPGReadingsStarted() { events.add("started") }
        override fun onTakePPGReadingsCanceled() { events.add("canceled") }
        override fun onCallbackPPGReadings(state: Int, spo2: Int?, heartRate: Int, hrv: Int) {
            events.add("reading $state $spo2 $heartRate $hrv")
        }
        override fun onTakePPGReadingsError(errorCode: Int) { events.add("error $errorCode") }
        override fun onOutputRawData(raw: Int) { events.add("raw $raw") }
        override fun onOutputRawData(ir: Int, red: Int) { events.add("ir $ir red $red") }
    }
    /**
     * Keeps the last lead status and the last result, and collects all samples; the filtered test
     * clears samples and result before its second run.
     */
    private val ecgListener = object : OnECGMeasurementListener {
        val samples = mutableListOf<Int>()
        var lead: Boolean? = null
        var result: ECGResult? = null
        override fun onReceiveECGLeadStatus(isLeadON: Boolean) { lead = isLeadON }
        override fun onReceivedECGData(data: Int) { samples.add(data) }
        override fun onReceivedECGResult(result: ECGResult) { this.result = result }
    }

    @Test
    fun ppgReadingsStartReportAndCancel() {
        // Each ppgReadings array is state, SpO2, heart rate and HRV, in the order the reading
        // strings below print them.
        val ring = connect { ppgReadings = listOf(intArrayOf(1, 97, 66, 52), intArrayOf(2, 99, 64, 300)) }
        api.healthApi().setOnPGReadingsListener(ppgListener)
        api.healthApi().takePPGReadings(false)
        // The flag is true as soon as the call returns, before any frame has been handled.
        assertTrue(api.healthApi().isTakingPPGReadings())
        settle()
        // Four ir/red pairs follow the two readings although rawPpgSamples is left unset here, so
        // these values come from RingStandIn's own setup.
        assertEquals(listOf("started", "reading 1 97 66 52", "reading 2 99 64 300", "ir 1000 red 1010",
            "ir 1020 red 1030", "ir 1040 red 1050", "ir 1060 red 1070"), events)
        events.clear()
        // Cancelling clears the flag at once, and after settling the listener has received only
        // canceled.
        api.healthApi().cancelTakePPGReadings()
        assertFalse(api.healthApi().isTakingPPGReadings())
        settle()
        assertEquals(listOf("canceled"), events)
        // A stream cut by the cancel delivers nothing more.
        events.clear()
        api.healthApi().takePPGReadings(false)
        // 150 ms lets only the first reading through; the cancel then drops the second reading and
        // all raw samples.
        settle(150)
        api.healthApi().cancelTakePPGReadings()
        settle()
        assertEquals(listOf("started", "reading 1 97 66 52", "canceled"), events)
        // With failNext[5] set to 2, starting reports only error 4, with neither started nor any
        // reading.
        ring.failNext[5] = 2
        events.clear()
        api.healthApi().takePPGReadings(false)
        settle(50)
        assertEquals(listOf("error 4"), events)
    }

    @Test
    fun rawModeGivesOneChannelAndNoSpo2() {
        // In raw mode the reading's SpO2 is null and each sample goes unchanged to the
        // one-argument onOutputRawData, so 65535 stays positive.
        connect { ppgReadings = listOf(intArrayOf(2, 98, 70, 40)); rawPpgSamples = listOf(1, 2, 3, 4, 5, 6, 7, 65535) }
        api.healthApi().setOnPGReadingsListener(ppgListener)
        api.healthApi().takePPGReadings(true)
        settle()
        assertEquals(listOf("started", "reading 2 null 70 40", "raw 1", "raw 2", "raw 3", "raw 4", "raw 5", "raw 6",
            "raw 7", "raw 65535"), events)
    }

    @Test
    fun normalModeSamplesAreSigned16Bit() {
        // In normal mode samples pair up as ir and red and are read as signed 16-bit values: 65535
        // gives -1, 32768 gives -32768 and 32767 stays as it is; empty ppgReadings means no
        // reading line.
        connect { ppgReadings = emptyList(); rawPpgSamples = listOf(65535, 32768, 32767, 0, 1, 2, 3, 4) }
        api.healthApi().setOnPGReadingsListener(ppgListener)
        api.healthApi().takePPGReadings(false)
        settle()
        assertEquals(listOf("started", "ir -1 red -32768", "ir 32767 red 0", "ir 1 red 2", "ir 3 red 4"), events)
    }

    @Test
    fun fingerTemperatureIsTheRings() {
        val ring = connect { fingerTemperature = 35.2 }
        // A reading of 0.0 is delivered as 0.0 and is not treated as missing.
        assertEquals(35.2, result<Double> { api.healthApi().getFingerTemperature(it) }!!, 0.001)
        ring.fingerTemperature = 0.0
        assertEquals(0.0, result<Double> { api.healthApi().getFingerTemperature(it) }!!, 0.001)
    }

    @Test
    fun workoutModeStartsAndEnds() {
        val ring = connect()
        // The parameters 5, 45 and true reach the ring as 5, 45 and 1, and ending the mode sets
        // them back to null.
        assertEquals(0, result<Int> { api.healthApi().startWorkoutMode(5, 45, true, it) })
        assertArrayEquals(intArrayOf(5, 45, 1), ring.workoutParams)
        assertEquals(0, result<Int?> { api.healthApi().endWorkoutMode(it) })
        assertNull(ring.workoutParams)
    }

    @Test
    fun ecgReportsLeadSamplesAndResult() {
        // Samples up to 131071 and -131071 come back unchanged in raw-with-result mode, wider than
        // the two-byte filtered samples of the next test.
        connect { ecgSamples = listOf(1000, -1000, 131071, -131071, 5) }
        api.healthApi().setOnECGMeasurementListener(ecgListener)
        // result settles before it returns, so the lead status, samples and result are all in by
        // the time the start code 0 is checked.
        assertEquals(0, result<Int> { api.healthApi().startECG(SAMPLE_RATE_512HZ, PGA_GAIN_1VV, ECG_DATA_SRC_RAW_WITH_RESULT, it) })
        assertEquals(true, ecgListener.lead)
        assertEquals(listOf(1000, -1000, 131071, -131071, 5), ecgListener.samples)
        // No result values are configured, so these are the ones RingStandIn sends of its own
        // accord.
        assertEquals(ECGResult(72, 75, 1, true, true, false, false, 70, 40, 50, null, 16, 7, true, false), ecgListener.result)
        assertEquals(0, result<Int> { api.healthApi().endECG(it) })
    }

    @Test
    fun filteredEcgSamplesAreTwoBytesAndRawHasNoResult() {
        // Filtered samples are two bytes each, so the configured values stay within -32767 to
        // 32767.
        val ring = connect { ecgSamples = listOf(-2, 300, -32767, 32767, 0, 7, -7) }
        api.healthApi().setOnECGMeasurementListener(ecgListener)
        api.healthApi().startECG(SAMPLE_RATE_500HZ, PGA_GAIN_16VV, ECG_DATA_SRC_FILTERED_WITH_RESULT, null)
        settle()
        assertEquals(listOf(-2, 300, -32767, 32767, 0, 7, -7), ecgListener.samples)
        ecgListener.samples.clear()
        ecgListener.result = null
        ring.ecgSamples = listOf(9, 8, 7, 6, 5)
        // ECG_DATA_SRC_RAW delivers samples but never calls onReceivedECGResult; the cleared
        // result stays null.
        api.healthApi().startECG(SAMPLE_RATE_500HZ, PGA_GAIN_1VV, ECG_DATA_SRC_RAW, null)
        settle()
        assertEquals(listOf(9, 8, 7, 6, 5), ecgListener.samples)
        assertNull(ecgListener.result)
    }

    @Test
    fun ecgRatesAndVoltages() {
        // 500 Hz becomes rate bytes 3, 0 and clock byte 0, 512 Hz becomes clock byte 1, and a rate
        // without a mapping, 250, becomes 0, 0.
        assertArrayEquals(byteArrayOf(3, 0), SAMPLE_RATE_500HZ.toSampleRateBytes())
        assertArrayEquals(byteArrayOf(1), SAMPLE_RATE_512HZ.toClockSourceBytes())
        assertArrayEquals(byteArrayOf(0), SAMPLE_RATE_500HZ.toClockSourceBytes())
        assertArrayEquals(byteArrayOf(0, 0), 250.toSampleRateBytes())
        // Raw counts shrink with the gain: 2621440 gives 1000 at 1 V/V and 62.5 at 16 V/V, a
        // sixteenth. Filtered data is only divided by 1000, so 1500 gives 1.5, and a gain of 5,
        // which is none of the constants, leaves 77 as it is.
        assertEquals(1000f, 2621440.toECGVoltage(ECG_DATA_SRC_RAW, PGA_GAIN_1VV), 0.001f)
        assertEquals(62.5f, 2621440.toECGVoltage(ECG_DATA_SRC_RAW_WITH_RESULT, PGA_GAIN_16VV), 0.001f)
        assertEquals(1.5f, 1500.toECGVoltage(ECG_DATA_SRC_FILTERED_WITH_RESULT, PGA_GAIN_16VV), 0.001f)
        assertEquals(77f, 77.toECGVoltage(ECG_DATA_SRC_RAW, 5), 0.001f)
    }

    @Test
    fun rawPpgStreamGivesSensorValuesUntilTheEnd() {
        // Each array is one set of four sensor values; 70000 is too large for 16 bits, so the
        // values are read wider than that.
        val ring = connect { ppgSensorValues = listOf(intArrayOf(1, 70000, 2, 3), intArrayOf(4, 5, 6, 7), intArrayOf(8, 9, 10, 11)) }
        val values = mutableListOf<List<Int>>()
        var led: Pair<Boolean, Boolean>? = null
        // The LED callback gets Pair(true, true), and each set arrives as one array, all before
        // result returns.
        val code = result<Int> { api.healthApi().startReceivePPGData(PPG_LED_RED, true, PPG_SPS_100, it, { v -> values.add(v.toList()) }, { led = it }) }
        assertEquals(0, code)
        assertEquals(Pair(true, true), led)
        assertEquals(listOf(listOf(1, 70000, 2, 3), listOf(4, 5, 6, 7), listOf(8, 9, 10, 11)), values)

        values.clear()
        // ppgBigEndian makes the ring send big-endian values, yet the first set still comes out as
        // configured.
        ring.ppgBigEndian = true
        api.healthApi().startReceivePPGData(PPG_LED_RED, false, PPG_SPS_100, null, { v -> values.add(v.toList()) }, null)
        // 250 ms lets only the first set through before endReceivePPGData stops the stream.
        settle(250)
        api.healthApi().endReceivePPGData(null)
        settle()
        assertEquals(listOf(listOf(1, 70000, 2, 3)), values)
    }
}
