/*
 * Room data-access interface for SleepDbData sleep records, with each query scoped to one device
 * by btMac and ordered by time. longSleepCycleListOfDay keeps non-nap sleeps whose endTs lies
 * within dayStart to dayEnd and maps them onto SleepCycle. A sleep that starts the evening before
 * still counts for the day on which it ends.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SleepDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Array<SleepDbData>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: SleepDbData)

    @Delete
    fun delete(vararg data: SleepDbData): Int

    @Update
    fun update(vararg data: SleepDbData)

    @Query("DELETE FROM SleepDbData WHERE btMac = :btMac")
    fun deleteAll(btMac: String)

    /**
     * A bare endTs in WHERE is true only when endTs is non-zero and not NULL, so records with
     * endTs 0 are skipped.
     */
    @Query("SELECT * FROM SleepDbData WHERE btMac = :btMac AND endTs ORDER BY endTs ASC")
    fun load(btMac: String): List<SleepDbData>

    @Query("SELECT * FROM SleepDbData WHERE btMac = :btMac AND endTs BETWEEN :startTs and :endTs ORDER BY endTs ASC")
    fun load(btMac: String, startTs: Long, endTs: Long): List<SleepDbData>

    @Query("SELECT * FROM SleepDbData WHERE btMac = :btMac ORDER BY endTs DESC limit 1")
    fun lastSleepData(btMac: String): SleepDbData?

    @Query("SELECT startTs, endTs, duration FROM SleepDbData WHERE btMac = :btMac AND nap IS NOT 1 AND ((startTs >= :dayStart AND endTs <= :dayEnd) OR (endTs >= :dayStart AND endTs <= :dayEnd)) ORDER BY startTs ASC")
    fun longSleepCycleListOfDay(btMac: String, dayStart: Long, dayEnd: Long): List<SleepCycle>?
}
