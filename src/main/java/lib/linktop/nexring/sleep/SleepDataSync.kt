/*
 * Collects the ring's historical records during a device sync, stores them locally, recomputes
 * sleep cycles from them and answers heart rate, HRV, temperature, step and sleep queries from the
 * local database. A sync is driven through the WorkListener callbacks: onHistoryCount sets the
 * total used for progress, each onHistoryEntry buffers one row, and onSyncCompleted or
 * onSyncTimeout writes the buffer in one insert and then starts sleep calculation on a new thread.
 * That calculation removes the latest stored sleep, restages the rows from the end of the previous
 * sleep with SleepStagingNative, and stores each cycle it finds. entryTotal, lastPercent and
 * pendingHistorical carry state across the sync callbacks, and lastDeletedSleep links
 * calcSleepCycles to buildSleepData. Query results go back through the given callbacks, and only
 * getSleepDataByDate and the sleep output are posted to the main thread.
 */
package lib.linktop.nexring.sleep

import com.smartsleep.sleepstaging.SleepStagingNative
import com.smartsleep.sleepstaging.SleepStagingType
import com.smartsleep.sleepstaging.StagingData

import java.util.ArrayList
import java.util.Calendar

import kotlin.math.roundToInt

import lib.linktop.nexring.MainThread
import lib.linktop.nexring.NexRingProtocol.logDebug
import lib.linktop.nexring.NexRingProtocol.logWarning
import lib.linktop.nexring.api.DoubleData
import lib.linktop.nexring.api.IntData
import lib.linktop.nexring.api.LOAD_DATA_EMPTY
import lib.linktop.nexring.api.LOAD_DATA_STATE_COMPLETED
import lib.linktop.nexring.api.LOAD_DATA_STATE_PROCESSING
import lib.linktop.nexring.api.LOAD_DATA_STATE_START
import lib.linktop.nexring.api.OnSleepDataLoadListener
import lib.linktop.nexring.api.SLEEP_STATE_DEEP
import lib.linktop.nexring.api.SLEEP_STATE_LIGHT
import lib.linktop.nexring.api.SLEEP_STATE_NAP
import lib.linktop.nexring.api.SLEEP_STATE_REM
import lib.linktop.nexring.api.SLEEP_STATE_WAKE
import lib.linktop.nexring.api.SleepApi
import lib.linktop.nexring.api.SleepData
import lib.linktop.nexring.api.SleepStage
import lib.linktop.nexring.api.SleepState
import lib.linktop.nexring.api.Statistics
import lib.linktop.nexring.api.WorkoutData
import lib.linktop.nexring.sleep.db.HR_MAX
import lib.linktop.nexring.sleep.db.HR_MIN
import lib.linktop.nexring.sleep.db.Historical
import lib.linktop.nexring.sleep.db.HistoricalDao
import lib.linktop.nexring.sleep.db.NexRingDatabase
import lib.linktop.nexring.sleep.db.SleepCycle
import lib.linktop.nexring.sleep.db.SleepDbData
import lib.linktop.nexring.util.DateTimeUtil
import lib.linktop.nexring.work.HealthWorker
import lib.linktop.nexring.work.HistoricalData
import lib.linktop.nexring.work.WorkListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * minHr is the lower heart rate bound passed to the HR queries and staging input, and the floor
 * applied to low readings in toHistorical; worker may be null, in which case no device sync is
 * requested but database queries still work.
 */
class SleepDataSync(private val worker: HealthWorker? = null, override var minHr: Int = HR_MIN): SleepApi, WorkListener {
    private val logTag = "SleepWork"
    private val dateFormat = DateTimeUtil.isoDateFormat()

    private var listener: OnSleepDataLoadListener? = null

    /**
     * Float total of entries announced by onHistoryCount; it is the divisor for progress and is
     * reset to 0 when a sync completes, times out or fails.
     */
    private var entryTotal: Float = 0f
    private var lastPercent = 0

    /**
     * Rows received in onHistoryEntry, kept in memory until onSyncCompleted or onSyncTimeout
     * writes them all at once.
     */
    private val pendingHistorical = mutableListOf<Historical>()

    /**
     * Registers this object for the worker's sync callbacks; with no worker nothing is registered.
     */
    init {
        worker?.setWorkCallback(this)
    }

    override fun setOnSleepDataLoadListener(listener: OnSleepDataLoadListener?) {
        this.listener = listener
    }

    override fun syncDataFromDev() {
        // Only asks the worker for the record count; the rest of the sync arrives through
        // onHistoryCount and the later callbacks.
        worker?.requestHistoricalCount(null)
    }

    /**
     * Kept between calls and starts at 1, so a device with no stored rows still reports one day.
     */
    private var dayCount = 1
    override fun getDayCount(btMac: String, resultAction: ((dayCount: Int) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val oldestDate = dao?.firstTs(btMac)
        if (dao != null && oldestDate != null) {
            val firstDay = DateTimeUtil.startOfDay(Calendar.getInstance().apply { timeInMillis = oldestDate })
            // Whole days from the start of the oldest row's day to today's start, plus one; e.g.
            // an oldest row three days ago gives 3 * 86400000 / 86400000 + 1 = 4.
            val days = ((DateTimeUtil.todayStart().timeInMillis - firstDay.timeInMillis) / 86400000 + 1L).toInt()
            // A non-positive count leaves the previous value in place.
            if (days > 0 && dayCount != days) {
                dayCount = days
            }
        }
        resultAction?.invoke(dayCount)
    }

    override fun getRhr(btMac: String, calendar: Calendar, resultAction: ((rhr: Int?) -> Unit)?) {
        val historicalDao = NexRingDatabase.singleton.getHistoricalDao()
        // Two-pass resting heart rate for the calendar's whole day; null when the DAO is missing
        // or no average exists.
        val rhr = historicalDao?.let { calcRhr(it, btMac, calendar) }
        resultAction?.invoke(rhr)
    }

    override fun getRhrII(btMac: String, calendar: Calendar, resultAction: ((rhr: Int?) -> Unit)?) {
        val database =  NexRingDatabase.singleton
        // Folds the day's long sleep cycles down to the one with the greatest duration; strict
        // comparison keeps the earlier cycle on a tie, and an empty list folds to null.
        val sleepCycle = database.getSleepDataDao()?.longSleepCycleListOfDay(
            btMac,
            DateTimeUtil.startOfDayMillis(calendar),
            DateTimeUtil.endOfDayMillis(calendar)
        )?.fold(null) { max: SleepCycle?, data ->
            if (data.duration > (max?.duration ?: 0)) {
                data
            } else {
                max
            }
        }
        val rhr = if (sleepCycle != null) {
            // The resting rate here is the average heart rate inside that cycle's bounds with
            // minHr as the lower limit, rounded to the nearest whole number.
            database.getHistoricalDao()?.statisticsHr(btMac, sleepCycle.startTs, sleepCycle.endTs, minHr)?.avg?.roundToInt()
        } else {
            null
        }

        resultAction?.invoke(rhr)
    }

    override fun getTotalSteps(btMac: String, calendar: Calendar, resultAction: ((totalSteps: IntData?) -> Unit)?) {
        val historicalDao = NexRingDatabase.singleton.getHistoricalDao()
        // The day's step value comes from lastSteps between the start and end of the calendar's
        // day.
        val total = historicalDao?.lastSteps(
            btMac,
            DateTimeUtil.startOfDayMillis(calendar),
            DateTimeUtil.endOfDayMillis(calendar)
        )
        resultAction?.invoke(total)
    }

    override fun getHrList(btMac: String, start: Long, end: Long, resultAction: ((Pair<Statistics, List<IntData>>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val result = dao?.let {
            val stats = it.statisticsHr(btMac, start, end, minHr)
            val hrList = it.loadHrData(btMac, start, end, minHr)
            // Any statistic equal to 0.0 or an empty list turns the whole result into null, so
            // callers never get a pair built on missing data.
            if (stats == null || stats.avg == 0.0 || stats.max == 0.0 || stats.min == 0.0 || hrList.isEmpty()) return@let null
            Pair(
                stats,
                hrList
            )
        }
        resultAction?.invoke(result)
    }

    override fun getHrvList(btMac: String, start: Long, end: Long, resultAction: ((Pair<Statistics, List<IntData>>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val result = dao?.let {
            val hrvStats = it.statisticsHrv(btMac, start, end)
            val hrvList = it.loadHrvDataAsc(btMac, start, end)
            // Only missing statistics give null here; an empty HRV list is still returned inside
            // the pair.
            if (hrvStats == null) return@let null
            Pair(
                hrvStats,
                hrvList
            )
        }
        resultAction?.invoke(result)
    }

    override fun getFingerTemperatureList(btMac: String, start: Long, end: Long, resultAction: ((Pair<Statistics, List<DoubleData>>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val result = dao?.let {
            val ftcStats = it.statisticsTemp(btMac, start, end)
            val ftcList = it.loadFtcListAsc(btMac, start, end)
            // The temperature statistics are copied into a new Statistics holding only avg, max
            // and min.
            Pair(
                Statistics(ftcStats.avg, ftcStats.max, ftcStats.min),
                ftcList
            )
        }

        resultAction?.invoke(result)
    }

    override fun getStepsList(btMac: String, start: Long, end: Long, resultAction: ((List<IntData>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        // Like the other list getters below, the result is null only when the DAO is unavailable.
        val result = dao?.getStepsList(btMac, start, end)
        resultAction?.invoke(result)
    }

    override fun getRRList(btMac: String, start: Long, end: Long, resultAction: ((List<IntData>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val result = dao?.getRRList(btMac, start, end)
        resultAction?.invoke(result)
    }

    override fun getSpo2List(btMac: String, start: Long, end: Long, resultAction: ((List<IntData>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val result = dao?.getSpo2List(btMac, start, end)
        resultAction?.invoke(result)
    }

    override fun getHistoryBatteryLevelList(btMac: String, start: Long, end: Long, resultAction: ((List<IntData>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val result = dao?.getBatteryLevelList(btMac, start, end)
        resultAction?.invoke(result)
    }

    override fun getWorkoutData(btMac: String, start: Long, end: Long, resultAction: ((Pair<Statistics, List<WorkoutData>>?) -> Unit)?) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        val result = dao?.let {
            val stats = it.statisticsWorkoutHr(btMac, start, end)
            val workoutList = it.loadWorkoutData(btMac, start, end)
            // As in getHrList, any zero statistic or an empty list gives null.
            if (stats == null || stats.avg == 0.0 || stats.max == 0.0 || stats.min == 0.0 || workoutList.isEmpty()) return@let null
            Pair(stats, workoutList)
        }
        resultAction?.invoke(result)
    }

    /**
     * queryAll returns every row in range; otherwise rows taken off the finger or while charging
     * are left out.
     */
    override fun getHistoricalList(btMac: String, startTs: Long, endTs: Long, queryAll: Boolean): List<Historical>? {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        return if (queryAll) dao?.load(btMac, startTs, endTs) else dao?.loadForWorn(btMac, startTs, endTs)
    }

    override fun getSleepDataByDate(btMac: String, calendar: Calendar, resultAction: ((data: ArrayList<SleepData>?) -> Unit)?) {
        // Loads every stored sleep record whose range falls into the calendar's day.
        val dbDataList = NexRingDatabase.singleton.getSleepDataDao()
                ?.load(
                        btMac,
                        DateTimeUtil.startOfDayMillis(calendar),
                        DateTimeUtil.endOfDayMillis(calendar)
                )
         // An empty list is turned into null, so callers see one value for no sleep.
         val sleepDataList = if (dbDataList?.isNotEmpty() == true) {
            ArrayList<SleepData>().apply {
                for (dbd in dbDataList) {
                    add(fromDbData(dbd))
                }
            }
        } else {
            null
        }

        resultAction?.let { action ->
            MainThread.post {
                action(sleepDataList)
            }
        }
    }

    override fun onHistoryCount(total: Int, totalPacks: Int, totalCommands: Int) {
        // A total of zero or less is reported as LOAD_DATA_EMPTY instead of a start.
        entryTotal = total.toFloat()
        lastPercent = 0
        listener?.onSyncDataFromDevice(
            state = if (entryTotal <= 0f) LOAD_DATA_EMPTY else LOAD_DATA_STATE_START,
            progressInPercent = 0
        )
    }

    override fun onHistoryEntry(index: Int, historicalData: HistoricalData) {
        // Each entry is converted at once, so the minHr floor in toHistorical uses the value minHr
        // has at that moment.
        pendingHistorical.add(toHistorical(historicalData))
        // entryTotal holds the total from onHistoryCount, e.g. index 37 of 200 gives 18. The
        // listener is called only when the whole-number percent changes.
        val newPercent = ((index / entryTotal) * 100).toInt()
        if (newPercent != lastPercent) {
            lastPercent = newPercent
            listener?.onSyncDataFromDevice(
                state = LOAD_DATA_STATE_PROCESSING,
                progressInPercent = newPercent
            )
        }
    }

    override fun onSyncCompleted(btMac: String) {
        entryTotal = 0f
        // lastTs is the timestamp of the last row received; the whole buffer is inserted in one
        // call and cleared before sleep calculation starts.
        val lastTs = if (pendingHistorical.isNotEmpty()) {
            pendingHistorical.last().ts.also {
                NexRingDatabase.singleton.getHistoricalDao()?.insert(pendingHistorical.toTypedArray())
                pendingHistorical.clear()
            }
        } else {
            0L
        }
        // The device's stored history is cleared only when at least one row was written locally.
        if (lastTs > 0) {
            worker?.clearHistoricalData(null)
        }
        lastPercent = 0
        listener?.onSyncDataFromDevice(
            state = LOAD_DATA_STATE_COMPLETED,
            progressInPercent = lastPercent
        )
        // Sleep calculation runs even when nothing arrived, with 0 as the end timestamp.
        startCalcSleep(btMac, lastTs)
    }

    /**
     * Same as onSyncCompleted, but the device's historical data is left in place.
     */
    override fun onSyncTimeout(btMac: String) {
        entryTotal = 0f
        val lastTs = if (pendingHistorical.isNotEmpty()) {
            pendingHistorical.last().ts.also {
                NexRingDatabase.singleton.getHistoricalDao()?.insert(pendingHistorical.toTypedArray())
                pendingHistorical.clear()
            }
        } else {
            0L
        }
        lastPercent = 0
        listener?.onSyncDataFromDevice(
            state = LOAD_DATA_STATE_COMPLETED,
            progressInPercent = lastPercent
        )
        startCalcSleep(btMac, lastTs)
    }

    override fun onSyncError(errorCode: Int) {
        // pendingHistorical is left untouched here, so rows already received are written by the
        // next completion or timeout.
        entryTotal = 0f
        lastPercent = 0
        // The error is posted to the main thread while the completed state below is sent directly,
        // so the listener may see completion before the error.
        listener?.let { listener ->
            MainThread.post {
                listener.onSyncDataError(errorCode)
            }
        }
        listener?.onSyncDataFromDevice(
            state = LOAD_DATA_STATE_COMPLETED,
            progressInPercent = lastPercent
        )
    }

    /**
     * Latest stored sleep removed by calcSleepCycles; buildSleepData reads it for its SpO2 value,
     * and it is cleared after each build or after being put back.
     */
    private var lastDeletedSleep: SleepDbData? = null

    private fun toHistorical(data: HistoricalData): Historical {
        return Historical(
            ts = data.ts,
            date = DateTimeUtil.formatMillis(dateFormat, data.ts),
            btMac = data.btMac,
            motion = data.motion,
            // A worn, non-charging ring reporting a heart rate below minHr is raised to minHr
            hr = if (data.charging == 0 && data.worn == 1 && data.heartRate > 0 && data.heartRate < minHr) minHr else data.heartRate,
            rawHr = data.rawHrData,
            hrv = data.hrv,
            spo2 = data.spo2,
            steps = data.totalSteps,
            skinTc = data.skinTemperature,
            rr = data.rr,
            workout = data.workout,
            uuid = data.uuid,
            batteryLevel = data.batteryLevel,
            batteryStatus = data.charging,
            worn = data.worn
        )
    }


    /**
     * Each call starts a new plain thread; results reach the listener through MainThread.post
     * inside calcSleepCycles.
     */
    fun startCalcSleep(btMac: String, lastSleepEndTs: Long) {
        Thread {
            calcSleepCycles(btMac, lastSleepEndTs, this)
        }.start()
    }


    /**
     * Averages the day's heart rate between 60 and HR_MAX, then averages again inside 80% to 120%
     * of that value; e.g. a first average of 70 gives a band of 56 to 84, and the second average
     * is truncated to Int.
     */
    private fun calcRhr(dao: HistoricalDao, btMac: String, startCalendar: Calendar): Int? {
        val start = DateTimeUtil.startOfDayMillis(startCalendar)
        val end = DateTimeUtil.endOfDayMillis(startCalendar)
        val rangeAvgHr = dao.avgHr(
            btMac = btMac,
            startTs = start,
            endTs = end,
            max = HR_MAX,
            min = 60,
        )?.toDouble() ?: return null
        val rangeMaxHr: Int = (rangeAvgHr * 1.2).toInt()
        val rangeMinHr: Int = (rangeAvgHr * 0.8).toInt()
        logDebug(logTag, "calcRhr rangeAvgHr $rangeAvgHr, rangeMaxHr $rangeMaxHr, rangeMinHr $rangeMinHr")
        return dao.avgHr(
            btMac = btMac,
            startTs = start,
            endTs = end,
            max = rangeMaxHr,
            min = rangeMinHr,
        )?.toInt()
    }

    /**
     * Turns one staging result into a SleepData: stage times are hours from the start of the end
     * timestamp's day, and per-state durations, efficiency, respiration, SpO2 and heart rate dip
     * are derived from the inputs.
     */
    private fun buildSleepData(
        staging: StagingData,
        startTs: Long,
        endTs: Long,
        btMac: String,
        refRhr: Int?,
        rhrAvg: Double,
        hrvAvg: Double,
        spo2AvgFromApi: Double?,
        rrAvg: Double?
    ): SleepData {
        val calendar = Calendar.getInstance().apply { timeInMillis = endTs }
        val startOfDay = DateTimeUtil.startOfDayMillis(calendar)
        // The value returned is hoursToMillis of the end minus hoursToMillis of the start, both
        // taken as elapsed hours from startOfDay.
        val duration = minutesBetween(
            startMillis = startTs,
            startWithOffsetMillis = startOfDay,
            endMillis = endTs
        )

        val stageList = arrayListOf<SleepStage>()
        var efficiency: Double
        // False when the cycle is a single NAP stage
        var notNap = true
        // A cycle counts as a nap only when staging returned exactly one stage and that stage is
        // NAP.
        val states = if (staging.stagingList.size == 1 && staging.stagingList[0].stagingType == SleepStagingType.NAP) {
            val type = SLEEP_STATE_NAP
            notNap = false
            val state = arrayOf(SleepState(
                duration = staging.stagingList[0].let { sd ->
                    val startT = DateTimeUtil.elapsedHours(sd.startTime, startOfDay)
                    val endT = DateTimeUtil.elapsedHours(sd.endTime, startOfDay)
                    stageList.add(SleepStage(startT, endT, type))
                    // The nap's single state duration is its own length, with percent fixed at 1.
                    DateTimeUtil.hoursToMillis(endT) - DateTimeUtil.hoursToMillis(startT)
                },
                percent = 1f
            ))
            // A nap has no wake stage, so its efficiency is set to 1.0.
            efficiency = 1.0
            state
        } else {
            notNap = true
            // Four slots indexed by the state constant, so only types in 0..3 are counted; staging
            // types not listed below map to -1 and are skipped.
            val state = Array(4) { SleepState(0, 0f) }
            val total = duration.toFloat()
            staging.stagingList.forEach { sd ->
                val type = when (sd.stagingType) {
                    SleepStagingType.WAKE -> SLEEP_STATE_WAKE
                    SleepStagingType.REM -> SLEEP_STATE_REM
                    SleepStagingType.NREM1 -> SLEEP_STATE_LIGHT
                    SleepStagingType.NREM3 -> SLEEP_STATE_DEEP
                    else -> -1
                }

                if (type in 0..3) {
                    val startT = DateTimeUtil.elapsedHours(sd.startTime, startOfDay)
                    val endT = DateTimeUtil.elapsedHours(sd.endTime, startOfDay)
                    val ss = SleepStage(startT, endT, type)
                        logDebug(logTag, "${getStateName(type)}, start:${ss.startT}, end:${ss.endT}")

                    logDebug(
                        logTag,
                        "state: ${getStateName(type)}, startT: ${ss.startT}(${DateTimeUtil.formatHourMinute(ss.startT)}), endT: ${ss.endT}(${DateTimeUtil.formatHourMinute(ss.endT)})"
                    )
                    stageList.add(ss)

                    state[type].duration += DateTimeUtil.hoursToMillis(endT) - DateTimeUtil.hoursToMillis(startT)
                    // Each slot's percent is its summed duration over the whole cycle duration
                    // computed above.
                    state[type].percent = state[type].duration / total
                }
                // Rounding runs after every stage, and slot 2 always takes the remainder so the
                // four percents add up to 1; e.g. 0.10, 0.20 and 0.15 leave 0.55 for slot 2.
                state[0].percent = DateTimeUtil.roundFloatToDecimals(state[0].percent, 2)
                state[1].percent = DateTimeUtil.roundFloatToDecimals(state[1].percent, 2)
                state[3].percent = DateTimeUtil.roundFloatToDecimals(state[3].percent, 2)
                state[2].percent = DateTimeUtil.roundFloatToDecimals(1.0f - state[0].percent - state[1].percent - state[3].percent, 2)
            }
            // Efficiency is one minus the share in slot 0; a share of 0.1 gives 0.9.
            efficiency = 1.0 - state.first().percent
            state
        }

        val rr = if (notNap) {
            // Without a measured rate, respiration is estimated as a quarter of the average heart
            // rate, e.g. 60 gives 15.0.
            rrAvg ?: DateTimeUtil.roundToOneDecimal(rhrAvg / 4)
        } else {
            0.0
        }

        // Fallback order is the measured average, then the removed record's value for the same
        // bounds, else null. A nap gets null when no average was measured.
        val spO2 = spo2AvgFromApi ?: if (notNap) {
            val removed = lastDeletedSleep
            if (removed != null && removed.startTs == startTs && removed.endTs == endTs) {
                logDebug(logTag, "Set removedSleepData spo2 value")
                removed.spo2
            } else {
                null
            }
        } else {
            null
        }

        val hrDip = if (notNap) {
            refRhr?.let {
                // Dip is the drop from the reference rate as a fraction, e.g. reference 60 and
                // average 54 give 0.1; a zero or rise, such as 66, is stored as -1.0, and a
                // missing reference gives 0.0.
                DateTimeUtil.roundToDecimals((it - rhrAvg) / it, 2).let { d -> if (d <= 0) -1.0 else d }
            } ?: 0.0
        } else {
            0.0
        }

        // Cleared so a later cycle in the same calculation cannot reuse the removed record's SpO2.
        lastDeletedSleep = null
        return SleepData(
            startTs = startTs,
            endTs = endTs,
            btMac = btMac,
            duration = duration,
            efficiency = efficiency,
            hr = rhrAvg,
            hrv = hrvAvg,
            rr = rr,
            spo2 = spO2,
            hrDip = hrDip,
            isNap = !notNap,
            sleepStages = stageList,
            sleepStates = states
        )
    }

    /**
     * The record's date string comes from the end timestamp, stages and states are packed into one
     * JSON string, and the nap flag is stored as 1 or 0.
     */
    private fun toDbData(sd: SleepData): SleepDbData {
        return SleepDbData(
            endTs = sd.endTs,
            startTs = sd.startTs,
            date = DateTimeUtil.formatMillis(dateFormat, sd.endTs),
            btMac = sd.btMac,
            duration = sd.duration,
            efficiency = sd.efficiency,
            hr = sd.hr,
            hrv = sd.hrv,
            rr = sd.rr,
            spo2 = sd.spo2,
            hrDip = sd.hrDip,
            sleepStages = encodeStages(sd.sleepStages, sd.sleepStates),
            nap = if (sd.isNap) 1 else 0
        )
    }

    private fun fromDbData(dbData: SleepDbData): SleepData {
        // fromDbData reverses toDbData; parseStages rebuilds the stage list and the four state
        // slots from the stored JSON.
        val (ss, state) = parseStages(dbData.sleepStages)
        return SleepData(
            startTs = dbData.startTs,
            endTs = dbData.endTs,
            btMac = dbData.btMac,
            duration = dbData.duration,
            efficiency = dbData.efficiency,
            hr = dbData.hr,
            hrv = dbData.hrv,
            rr = dbData.rr,
            spo2 = dbData.spo2,
            hrDip = dbData.hrDip,
            isNap = dbData.nap == 1,
            sleepStages = ss,
            sleepStates = state
        )
    }

    /**
     * Produces an object with a "stage" array of start, end and state, and a "state" array whose
     * entries carry their slot index, duration and percent.
     */
    private fun encodeStages(stages: List<SleepStage>, states: Array<SleepState>): String {
        val stagesJson = JSONArray()
        stages.forEach {
            stagesJson.put(JSONObject().apply {
                put("start", it.startT)
                put("end", it.endT)
                put("state", it.state)
            })
        }
        val statesJson = JSONArray()
        states.forEachIndexed { index, s ->
            statesJson.put(JSONObject().apply {
                put("state", index)
                put("duration", s.duration)
                put("percent", s.percent)
            })
        }
        return JSONObject().apply {
            put("stage", stagesJson)
            put("state", statesJson)
        }.toString()
    }

    private fun minutesBetween(startMillis: Long, startWithOffsetMillis: Long, endMillis: Long): Long {
        val t1 = DateTimeUtil.elapsedHours(startMillis, startWithOffsetMillis)
        val t2 = DateTimeUtil.elapsedHours(endMillis, startWithOffsetMillis)
        return DateTimeUtil.hoursToMillis(t2) - DateTimeUtil.hoursToMillis(t1)
    }

    /**
     * Used only for log text; unknown states give an empty name.
     */
    private fun getStateName(state: Int) : String = when(state) {
        SLEEP_STATE_WAKE -> "WAKE"
        SLEEP_STATE_REM -> "REM"
        SLEEP_STATE_LIGHT -> "LIGHT"
        SLEEP_STATE_DEEP -> "DEEP"
        SLEEP_STATE_NAP -> "NAP"
        else -> ""
    }

    private fun parseStages(json: String): Pair<ArrayList<SleepStage>, Array<SleepState>> {
        val stages = arrayListOf<SleepStage>()
        // Slots missing from the JSON stay at zero duration and percent.
        val states = Array(4) { SleepState(0, 0f) }
        val obj = JSONObject(json)
        // The nested arrays are read back as strings and parsed again into JSONArray.
        val stageJsonArray = JSONArray(obj.getString("stage"))
        for (i in 0 until stageJsonArray.length()) {
            val item = stageJsonArray.getJSONObject(i)
            stages.add(SleepStage(item.getDouble("start").toFloat(), item.getDouble("end").toFloat(), item.getInt("state")))
        }
        val statesJsonArray = JSONArray(obj.getString("state"))
        for (i in 0 until statesJsonArray.length()) {
            val item = statesJsonArray.getJSONObject(i)
            // The stored "state" field is the slot index, so a value outside 0..3 throws instead
            // of being ignored.
            states[item.getInt("state")] = SleepState(item.getLong("duration"), item.getDouble("percent").toFloat())
        }
        return Pair(stages, states)
    }

    /**
     * Deletes the latest stored sleep and rereads rows from the end of the sleep before it (0 when
     * none is left) up to lastEndTs. It then runs staging on those rows and stores each cycle
     * found; when none is built, the deleted sleep is stored again.
     */
    private fun calcSleepCycles(btMac: String, lastEndTs: Long, sync: SleepDataSync) {
        val dao = NexRingDatabase.singleton.getHistoricalDao()
        dao?.let {
            val sleepDataDao = NexRingDatabase.singleton.getSleepDataDao()
            // The latest stored sleep is removed and recalculated from the end of the one before it
            val deleteFrom = sleepDataDao?.let {
                val lastSleepData = sleepDataDao.lastSleepData(btMac)
                if (lastSleepData != null) {
                    lastDeletedSleep = lastSleepData
                    // delete reports the number of removed rows; only a positive count moves the
                    // start back to the previous sleep.
                    val deleteLast = sleepDataDao.delete(lastSleepData) > 0
                    if (deleteLast) {
                        logDebug(logTag, "Already delete a last SleepDbData from database.")
                        // E.g. if the sleep before the removed one ended at 07:00, rows are
                        // reloaded from 07:00; with no earlier sleep the reload starts at 0.
                        sleepDataDao.lastSleepData(btMac)?.endTs ?: 0L
                    } else {
                        0L.also {
                            logDebug(logTag, "There is not SleepDbData in the database to delete.")
                        }
                    }
                } else {
                    0L
                }
            } ?: 0L
            // Loads the rows to stage between deleteFrom and lastEndTs, with heart rate limited to
            // the range from sync.minHr to HR_MAX; when lastEndTs is 0 after an empty sync, this
            // range is usually empty.
            val data = dao.loadCalcSleepParam(
                btMac = btMac,
                startTs = deleteFrom,
                endTs = lastEndTs,
                hrMax = HR_MAX,
                hrMin = sync.minHr
            )
            // With fewer than 4 rows, staging is skipped and null is reported. The record deleted
            // above is put back, as nothing replaces it.
            if (data.size < 4) {
                logWarning(logTag, "Load data from ${DateTimeUtil.formatMillis(sync.dateFormat, deleteFrom)} to ${DateTimeUtil.formatMillis(sync.dateFormat, lastEndTs)}, size less than 4, skip calc sleep.")
                lastDeletedSleep?.let { sleepDataDao?.insert(it) }
                lastDeletedSleep = null
                sync.listener?.let {listener ->
                    MainThread.post {
                        listener.onOutputNewSleepData(null)
                    }
                }
                return
            }
            logWarning(logTag, "Load data from ${DateTimeUtil.formatMillis(sync.dateFormat, deleteFrom)} to ${DateTimeUtil.formatMillis(sync.dateFormat, lastEndTs)}, size ${data.size}, start to calc sleep cycles")
            // The native analysis returns overall heart rate figures and a list of staged cycles,
            // each with its own start and end time.
            val result = SleepStagingNative.analysis(data)
            logWarning(logTag, "avgHR：${result.averageHeartRate}, RHR：${result.restingHeartRate}")
            val staging = result.stagingList
            logWarning(logTag, "stagingList size ${staging?.size} sleep cycles.")
            if (staging != null && staging.isNotEmpty()) {
                val sleepCycleList = ArrayList<SleepData>()
                staging.forEachIndexed { index, stagingData ->
                    val startTs = stagingData.startTime
                    val endTs = stagingData.endTime
                    logDebug(logTag, "No.${index + 1} sleep cycle, from ${DateTimeUtil.formatMillis(sync.dateFormat, startTs)} to ${DateTimeUtil.formatMillis(sync.dateFormat, endTs)}")
                    // A cycle that starts and ends on the same day takes its reference heart rate from the day before
                    val calendar = if (DateTimeUtil.isSameDay(startTs, endTs)) {
                        DateTimeUtil.calendarFromMillis(startTs - 86400000L)
                    } else {
                        DateTimeUtil.calendarFromMillis(startTs)
                    }
                    // Reference resting rate for the hrDip calculation of this cycle, taken from
                    // the chosen day.
                    val rhr = sync.calcRhr(dao, btMac, calendar)
                    // A missing average becomes 0.0, which then also feeds the respiration
                    // fallback and the dip in buildSleepData.
                    val rhrAvg = dao.avgHr(
                        btMac = btMac,
                        startTs = startTs,
                        endTs = endTs,
                        max = HR_MAX,
                        min = sync.minHr
                    )?.toDouble() ?: 0.0
                    val hrvAvg = DateTimeUtil.roundToOneDecimal(dao.avgHrv(
                        btMac = btMac,
                        startTs =  startTs,
                        endTs = endTs
                    ))
                    val spO2Avg = dao.avgSpo2(
                        btMac = btMac,
                        startTs = startTs,
                        endTs = endTs,
                    )?.let {
                        DateTimeUtil.roundToOneDecimal(it)
                    }
                    val rr = dao.avgRr(
                        btMac = btMac,
                        startTs = startTs,
                        endTs = endTs,
                    )
                    val sleepData = buildSleepData(stagingData, startTs, endTs, btMac, rhr, rhrAvg, hrvAvg, spO2Avg, rr)
                    logWarning(logTag, sleepData.toString())
                    sleepCycleList.add(sleepData)
                    // Each cycle is stored as soon as it is built, before the listener is told
                    // about any of them.
                    NexRingDatabase.singleton.getSleepDataDao()?.let { dao ->
                        dao.insert(sync.toDbData(sleepData))
                    }
                }
                // The listener gets all cycles of this run in one list, posted to the main thread.
                sync.listener?.let {listener ->
                    MainThread.post {
                        listener.onOutputNewSleepData(sleepCycleList)
                    }
                }
            } else {
                // No cycle found: the record deleted above is put back.
                lastDeletedSleep?.let { sleepDataDao?.insert(it) }
                lastDeletedSleep = null
                sync.listener?.let {listener ->
                    MainThread.post {
                        listener.onOutputNewSleepData(null)
                    }
                }
            }
        }
    }
}
