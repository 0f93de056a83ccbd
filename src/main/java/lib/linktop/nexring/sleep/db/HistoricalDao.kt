/*
 * Room data-access interface over the Historical sample table, where every query is scoped to one
 * device by btMac and most select an inclusive ts window. Most reads drop samples taken while
 * batteryStatus is 1 or worn is 0, and many also keep only plausible readings, such as hr in
 * range, hrv above 0 or rr 1 to 35. The reads return either time-ordered series mapped onto
 * IntData, DoubleData, WorkoutData or HealthData, or single values and Statistics aggregates.
 * Writes use REPLACE, so re-inserting a sample that has an existing key overwrites it.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.smartsleep.sleepstaging.HealthData

import lib.linktop.nexring.api.DoubleData
import lib.linktop.nexring.api.IntData
import lib.linktop.nexring.api.Statistics
import lib.linktop.nexring.api.WorkoutData

/**
 * loadHrData, lastHr and statisticsHr write the same 175 as a literal in their SQL, so those
 * limits do not follow a change to this value.
 */
const val HR_MAX = 175
const val HR_MIN = 50

@Dao
interface HistoricalDao {
    /**
     * REPLACE deletes any row whose primary or unique key clashes and then inserts the new one, so
     * re-syncing the same samples overwrites them instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Array<Historical>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Historical)

    @Delete
    fun delete(vararg data: Historical): Int

    @Update
    fun update(vararg data: Historical)

    @Query("DELETE FROM Historical WHERE btMac = :btMac")
    fun deleteAll(btMac: String)

    /**
     * The strict ts > offsetTs returns only rows newer than a checkpoint, so passing the last ts
     * seen never returns that row again.
     */
    @Query("SELECT * FROM Historical WHERE btMac = :btMac AND ts > :offsetTs ORDER BY ts ASC")
    fun load(btMac: String, offsetTs: Long): List<Historical>

    /**
     * Both ends are inclusive, and unlike loadForWorn no wear or charging filter is applied.
     */
    @Query("SELECT * FROM Historical WHERE btMac = :btMac AND ts >= :startTs AND ts <= :endTs  ORDER BY ts ASC")
    fun load(btMac: String, startTs: Long, endTs: Long): List<Historical>

    /**
     * IS NOT keeps NULL, so rows written before the worn and batteryStatus columns existed still
     * pass, while worn = 0 or batteryStatus = 1 drops the row.
     */
    @Query("SELECT * FROM Historical WHERE btMac = :btMac AND ts >= :startTs AND ts <= :endTs AND worn IS NOT 0 AND batteryStatus is NOT 1 ORDER BY ts ASC")
    fun loadForWorn(btMac: String, startTs: Long, endTs: Long): List<Historical>

    /**
     * Returns one device's whole history, because the 0 to Long.MAX_VALUE window covers every
     * non-negative ts.
     */
    fun load(btMac: String) = load(btMac, 0, Long.MAX_VALUE)

    /**
     * min over no rows yields NULL, which gives the nullable return when the device has no
     * samples.
     */
    @Query("SELECT min(ts) FROM Historical WHERE btMac = :btMac")
    fun firstTs(btMac: String): Long?

    @Query("SELECT ts, hr AS value FROM Historical WHERE btMac = :btMac AND hr >= :minHr AND hr <= 175 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun loadHrData(btMac: String, startTs: Long, endTs: Long, minHr: Int): List<IntData>

    /**
     * Workout rows use their own 70 to 182 band, so a 180 bpm sample is kept here but dropped by
     * loadHrData, which caps at 175; workout == 1 also excludes rows where workout is NULL.
     */
    @Query("SELECT ts, hr, steps FROM Historical WHERE btMac = :btMac AND workout == 1 AND hr BETWEEN 70 and 182 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun loadWorkoutData(btMac: String, startTs: Long, endTs: Long): List<WorkoutData>

    /**
     * motion >= 0 also drops rows where motion is NULL, because a comparison with NULL is not
     * true; the caller binds both hr bounds.
     */
    @Query("SELECT ts, hr, hrv, motion, steps FROM Historical WHERE btMac = :btMac AND hr >= :hrMin AND hr <= :hrMax AND motion >= 0 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun loadCalcSleepParam(btMac: String, startTs: Long, endTs: Long, hrMax: Int, hrMin: Int): List<HealthData>

    /**
     * hrv > 0 skips both zero and NULL readings.
     */
    @Query("SELECT ts, hrv AS value FROM Historical WHERE btMac = :btMac AND hrv > 0 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun loadHrvDataAsc(btMac: String, startTs: Long, endTs: Long): List<IntData>

    /**
     * Selects the same rows as loadFtcListAsc, but newest first.
     */
    @Query(
        "SELECT ts, skinTc AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts DESC"
    )
    fun loadSkinTcList(btMac: String, startTs: Long, endTs: Long): List<DoubleData>

    @Query(
        "SELECT ts, skinTc AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC"
    )
    fun loadFtcListAsc(btMac: String, startTs: Long, endTs: Long): List<DoubleData>

    /**
     * ORDER BY ts sorts ascending by default, so this is the earliest skinTc in the window, or
     * null when no row qualifies.
     */
    @Query(
        "SELECT skinTc FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts LIMIT 1"
    )
    fun firstSkinTc(btMac: String, startTs: Long, endTs: Long): Double?

    @Query(
        "SELECT ts, hr AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hr >= :minHr AND hr <= 175 AND ts BETWEEN :startTs and :endTs ORDER BY ts DESC LIMIT 1"
    )
    /**
     * Returns the latest heart rate between minHr and 175 in the window, or null when no row
     * qualifies.
     */
    fun lastHr(btMac: String, startTs: Long, endTs: Long, minHr: Int): IntData?

    @Query(
        "SELECT ts, skinTc AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC LIMIT 1"
    )
    fun firstTemp(btMac: String, startTs: Long, endTs: Long): DoubleData?

    @Query(
        "SELECT ts, skinTc AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts DESC LIMIT 1"
    )
    fun lastTemp(btMac: String, startTs: Long, endTs: Long): DoubleData?

    @Query(
        "SELECT ts, steps AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts DESC LIMIT 1"
    )
    fun lastSteps(btMac: String, startTs: Long, endTs: Long): IntData?

    @Query("SELECT avg(hr) AS avg, max(hr) AS max, min(hr) AS min FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hr >= :minHr AND hr <= 175 AND ts BETWEEN :startTs and :endTs")
    fun statisticsHr(btMac: String, startTs: Long, endTs: Long, minHr: Int): Statistics?

    @Query("SELECT avg(hr) AS avg, max(hr) AS max, min(hr) AS min FROM Historical WHERE btMac = :btMac AND workout == 1 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hr BETWEEN 70 and 182 AND ts BETWEEN :startTs and :endTs")
    fun statisticsWorkoutHr(btMac: String, startTs: Long, endTs: Long): Statistics?

    @Query("SELECT avg(hrv) AS avg, max(hrv) AS max, min(hrv) AS min FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN :startTs and :endTs")
    fun statisticsHrv(btMac: String, startTs: Long, endTs: Long): Statistics?

    @Query("SELECT avg(skinTc) AS avg, max(skinTc) AS max, min(skinTc) AS min FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs")
    fun statisticsTemp(btMac: String, startTs: Long, endTs: Long): Statistics

    /**
     * Works like the statisticsTemp above, but readings below min are left out before the
     * aggregates, so one low outlier cannot pull min or avg down.
     */
    @Query("SELECT avg(skinTc) AS avg, max(skinTc) AS max, min(skinTc) AS min FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND skinTc >= :min AND  ts BETWEEN :startTs and :endTs")
    fun statisticsTemp(btMac: String, startTs: Long, endTs: Long, min: Double): Statistics

    /**
     * Rows with workout = 1 are excluded, while rows whose workout is NULL stay in.
     */
    @Query("SELECT avg(hr) FROM Historical WHERE btMac = :btMac AND hr >= :min AND hr <= :max AND workout IS NOT 1 AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs")
    fun avgHr(btMac: String, startTs: Long, endTs: Long, max: Int, min: Int): Double?

    @Query("SELECT avg(hrv) FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN :startTs and :endTs")
    fun avgHrv(btMac: String, startTs: Long, endTs: Long): Double

    /**
     * Only spo2 of 92 or more enters the mean; for example, samples 95, 97 and 90 average to 96.
     */
    @Query("SELECT avg(spo2) FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND spo2 >= 92 AND ts BETWEEN :startTs and :endTs")
    fun avgSpo2(btMac: String, startTs: Long, endTs: Long): Double?

    @Query("SELECT avg(rr) FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND rr BETWEEN 1 and 35 AND ts BETWEEN :startTs and :endTs")
    fun avgRr(btMac: String, startTs: Long, endTs: Long): Double?

    @Query("SELECT max(hrv) FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN :startTs and :endTs")
    fun maxHrv(btMac: String, startTs: Long, endTs: Long): Int

    @Query("SELECT min(hrv) FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND hrv > 0 AND ts BETWEEN :startTs and :endTs")
    fun minHrv(btMac: String, startTs: Long, endTs: Long): Int

    /**
     * Counts only worn, non-charging samples, so the result can be lower than the size of the
     * range load for the same window.
     */
    @Query("SELECT count(*) FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND ts BETWEEN :startTs and :endTs")
    fun getCount(btMac: String, startTs: Long, endTs: Long): Int

    /**
     * steps >= 0 keeps zero-step samples but drops negative and NULL ones.
     */
    @Query("SELECT ts, steps AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND steps >= 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun getStepsList(btMac: String, startTs: Long, endTs: Long): List<IntData>?

    @Query("SELECT ts, spo2 AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND spo2 > 0 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun getSpo2List(btMac: String, startTs: Long, endTs: Long): List<IntData>?

    @Query("SELECT ts, rr AS value FROM Historical WHERE btMac = :btMac AND batteryStatus IS NOT 1 AND worn IS NOT 0 AND rr BETWEEN 1 and 35 AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun getRRList(btMac: String, startTs: Long, endTs: Long): List<IntData>?

    @Query("SELECT ts, batteryLevel AS value FROM Historical WHERE btMac = :btMac AND batteryLevel IS NOT NULL AND ts BETWEEN :startTs and :endTs ORDER BY ts ASC")
    fun getBatteryLevelList(btMac: String, startTs: Long, endTs: Long): List<IntData>?
}
