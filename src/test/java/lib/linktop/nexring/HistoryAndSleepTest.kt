/*
 * Runs full history syncs, then checks the stored rows, the sleep cycles found in them, and the
 * daily figures and series that the sleep API reads from the database. sync registers the
 * listener, starts syncDataFromDev and waits for onOutputNewSleepData, so the test that expects no
 * sleep output calls syncDataFromDev directly. nightAndDay gives 114 rows 10 minutes apart: a
 * still night with two moving rows, then a moving day with a still stretch, and the sync reports
 * these as one sleep and one nap. The last test writes database files of versions 1 to 6 by hand
 * and checks that NexRingDatabase opens each one with its rows and sleep.
 */
package lib.linktop.nexring

import java.util.ArrayList
import java.util.Calendar
import lib.linktop.nexring.api.IntData
import lib.linktop.nexring.api.OnSleepDataLoadListener
import lib.linktop.nexring.api.SleepData
import lib.linktop.nexring.api.Statistics
import lib.linktop.nexring.api.WorkoutData
import lib.linktop.nexring.sleep.db.NexRingDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ringstandin.RingStandIn
import ringstandin.RingStandIn.Entry

class HistoryAndSleepTest : RingTestBase() {
    private val mac = "C0:FF:EE:00:00:01"
    /**
     * states collects every onSyncDataFromDevice state in order, and errors every code passed to
     * onSyncDataError.
     */
    private val states = mutableListOf<Int>()
    private val errors = mutableListOf<Int>()
    private var sleep: ArrayList<SleepData>? = null
    /**
     * Set when onOutputNewSleepData runs, even with a null list; sync stops waiting once it is
     * set, so tests reset it before syncing again.
     */
    private var sleepReported = false
    private val listener = object : OnSleepDataLoadListener {
        override fun onSyncDataFromDevice(state: Int, progressInPercent: Int) { states.add(state) }
        override fun onSyncDataError(errorCode: Int) { errors.add(errorCode) }
        override fun onOutputNewSleepData(sleepData: ArrayList<SleepData>?) {
            sleep = sleepData
            sleepReported = true
        }
    }

    /**
     * Epoch seconds for a day, hour and minute of one fixed month; ms gives milliseconds, the unit
     * of the API's timestamps, and calendar gives that day at noon.
     */
    private fun at(day: Int, hour: Int, minute: Int) = RingStandIn.seconds(2026, 12, day, hour, minute)
    private fun ms(day: Int, hour: Int, minute: Int) = at(day, hour, minute) * 1000
    private fun calendar(day: Int) = Calendar.getInstance().apply { timeInMillis = ms(day, 12, 0) }

    /** A still night from the 10th 23:00 to the 11th 07:00, then a moving day with a still stretch at 13:00. */
    private fun nightAndDay(): List<Entry> {
        val rows = ArrayList<Entry>()
        // 49 rows every 600 s from 23:00 to 07:00 inclusive; i = 18 and 19 fall at 02:00 and 02:10
        // and carry motion 5, while every other row has none.
        for (i in 0..48) {
            rows.add(Entry(ts = at(10, 23, 0) + i * 600L, hr = 50 + (i * 7) % 15, motion = if (i == 18 || i == 19) 5 else 0,
                hrv = 30 + i % 20, rr = 14 + i % 3, steps = 0, temperature = 35.0 + i % 5 / 10.0))
        }
        // 65 rows from 07:10 to 17:50 with steps rising 100 per row. The five rows from 13:00 to
        // 13:40 have heart rate 70 and no motion, and i = 20 to 22 are flagged as workout.
        for (i in 1..65) {
            val ts = at(11, 7, 0) + i * 600L
            val still = ts in at(11, 13, 0)..at(11, 13, 40)
            rows.add(Entry(ts = ts, hr = if (still) 70 else 90, motion = if (still) 0 else 10, spo2 = 97, steps = i * 100,
                workout = i in 20..22, temperature = 36.0))
        }
        return rows
    }

    private fun sync() {
        api.sleepApi().setOnSleepDataLoadListener(listener)
        api.sleepApi().syncDataFromDev()
        // 7 s of looper time covers the transfer; after that, up to 100 rounds of a 20 ms real
        // sleep and 100 ms of looper time wait for the sleep output.
        settle(7_000)
        repeat(100) {
            if (sleepReported) return
            Thread.sleep(20)
            settle(100)
        }
    }

    @Test
    fun syncStoresRowsClearsTheRingAndFindsSleepAndNap() {
        val ring = connect { history.addAll(nightAndDay()) }
        sync()
        // States start at 0 and end at 2, with more than 50 progress updates of state 1 in
        // between.
        assertEquals(0, states.first())
        assertEquals(2, states.last())
        assertTrue(states.count { it == 1 } > 50)
        // All 114 rows are stored, and a complete sync empties the ring's history.
        assertEquals(114, api.sleepApi().getHistoricalList(mac, 0, Long.MAX_VALUE, true)!!.size)
        assertTrue(ring.history.isEmpty())
        val cycles = sleep!!
        assertEquals(listOf(false, true), cycles.map { it.isNap })
        assertEquals(ms(10, 23, 0), cycles[0].startTs)
        assertEquals(ms(11, 7, 0), cycles[0].endTs)
        assertEquals(Pair(ms(11, 13, 0), ms(11, 13, 40)), Pair(cycles[1].startTs, cycles[1].endTs))
        // The two moving rows at 02:00 are the night's wake stage.
        assertEquals(listOf(2.0f, 2.2f), cycles[0].sleepStages.filter { it.state == 0 }.map { listOf(it.startT, it.endT) }.flatten())
        // The night holds all four stage states, 0 to 3.
        assertEquals(setOf(0, 1, 2, 3), cycles[0].sleepStages.map { it.state }.toSet())

        // The stored cycles come back with their stages and states.
        val byDate = result<ArrayList<SleepData>?> { api.sleepApi().getSleepDataByDate(mac, calendar(11), it) }!!
        // The night read back by date equals the sync output in full; for the nap only the stages
        // are compared, and its first state covers all of it.
        assertEquals(cycles[0], byDate[0])
        assertEquals(cycles[1].sleepStages, byDate[1].sleepStages)
        assertEquals(1f, byDate[1].sleepStates[0].percent)
        // A day with no stored cycle gives null, not an empty list.
        assertNull(result<ArrayList<SleepData>?> { api.sleepApi().getSleepDataByDate(mac, calendar(12), it) })

        // A transfer that stalls before its first entry keeps the stored cycles.
        ring.history.add(Entry(ts = at(12, 8, 0), hr = 60))
        ring.stallAfter = 0
        // Reset so that sync waits for this run's own output.
        sleepReported = false
        sync()
        assertEquals(byDate, result<ArrayList<SleepData>?> { api.sleepApi().getSleepDataByDate(mac, calendar(11), it) })

        // A second ring with rows at the same times keeps its own rows and cycles beside the first's.
        connect("C0:FF:EE:00:00:02") { history.addAll(nightAndDay()) }
        sleepReported = false
        sync()
        assertEquals(2, result<ArrayList<SleepData>?> { api.sleepApi().getSleepDataByDate("C0:FF:EE:00:00:02", calendar(11), it) }!!.size)
        assertEquals(byDate, result<ArrayList<SleepData>?> { api.sleepApi().getSleepDataByDate(mac, calendar(11), it) })
        // The first ring still has its 114 rows, so rows with equal ts are kept apart by address.
        assertEquals(114, api.sleepApi().getHistoricalList(mac, 0, Long.MAX_VALUE, true)!!.size)
    }

    @Test
    fun emptyHistoryErrorAckAndStalledTransfer() {
        val ring = connect()
        api.sleepApi().setOnSleepDataLoadListener(listener)
        api.sleepApi().syncDataFromDev()
        settle(7_000)
        // With no history the only state reported is -1 and no sleep output follows, which is why
        // sync is not used here.
        assertEquals(listOf(-1), states)

        states.clear()
        ring.history.addAll(nightAndDay().take(10))
        // With failNext[13] set to 2, the sync ends in onSyncDataError with code 4.
        ring.failNext[13] = 2
        api.sleepApi().syncDataFromDev()
        settle(7_000)
        assertEquals(listOf(4), errors)

        states.clear()
        // stallAfter = 6 stops the transfer after six of the ten entries, yet the sync still
        // finishes with state 2.
        ring.stallAfter = 6
        sync()
        assertEquals(2, states.last())
        // What arrived is kept; the ring keeps its history.
        assertEquals(6, api.sleepApi().getHistoricalList(mac, 0, Long.MAX_VALUE, true)!!.size)
        assertEquals(10, ring.history.size)
    }

    @Test
    fun dailyFigures() {
        // The rows start two days before today's noon, so getDayCount counts 3 days.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
        val first = today.timeInMillis / 1000 - 2 * 86_400
        connect {
            history.add(Entry(ts = first, hr = 60, steps = 10))
            // Five rows 10 minutes apart with heart rates 60, 60, 60, 100 and 50 and steps 100 to
            // 500; the row at first + 4000 s is not worn.
            listOf(60, 60, 60, 100, 50).forEachIndexed { i, hr -> history.add(Entry(ts = first + 600L * (i + 1), hr = hr, steps = 100 * (i + 1))) }
            history.add(Entry(ts = first + 4000, hr = 40, steps = 9000, worn = false))
        }
        sync()
        assertEquals(3, result<Int> { api.sleepApi().getDayCount(mac, it) })
        val day = Calendar.getInstance().apply { timeInMillis = first * 1000 }
        // First pass: 60..175 averages 70; second pass: 56..84 averages 60.
        assertEquals(60, result<Int?> { api.sleepApi().getRhr(mac, day, it) })
        // The total is the 500 of the last worn row, stamped at first + 3000 s, and the not-worn
        // row's 9000 steps are left out.
        assertEquals(IntData((first + 3000) * 1000, 500), result<IntData?> { api.sleepApi().getTotalSteps(mac, day, it) })
        assertNull(result<Int?> { api.sleepApi().getRhrII(mac, day, it) })
        // Today has no rows, so its resting heart rate is null.
        assertNull(result<Int?> { api.sleepApi().getRhr(mac, today, it) })
    }

    @Test
    fun seriesWithStatisticsAndPlainSeries() {
        connect {
            history.addAll(nightAndDay())
            // Adds a charging row with battery level 40, a row with SpO2 62 and a workout row, all
            // in the evening after the day rows.
            history.add(Entry(ts = at(11, 20, 0), hr = 150, charging = true, batteryLevel = 40))
            history.add(Entry(ts = at(11, 21, 10), hr = 60, motion = 10, spo2 = 62))
            history.add(Entry(ts = at(11, 21, 20), hr = 75, motion = 10, workout = true))
        }
        sync()
        val start = ms(11, 7, 0) + 1
        val end = ms(11, 18, 0)
        assertEquals(57, result<Int?> { api.sleepApi().getRhrII(mac, calendar(11), it) })
        val hr = result<Pair<Statistics, List<IntData>>?> { api.sleepApi().getHrList(mac, start, end, it) }!!
        // The +1 ms start leaves out the 07:00 night row, keeping the 65 day rows: 60 at 90 and 5
        // at 70, so the mean is (60·90 + 5·70)/65 = 5750/65, the max 90 and the min 70.
        assertEquals(Statistics(5750.0 / 65, 90.0, 70.0), hr.first)
        assertEquals(65, hr.second.size)
        // minHr = 80 removes the five 70 bpm rows from the list, which leaves 60.
        api.sleepApi().minHr = 80
        assertEquals(60, result<Pair<Statistics, List<IntData>>?> { api.sleepApi().getHrList(mac, start, end, it) }!!.second.size)
        // A range without rows gives null for the whole pair.
        assertNull(result<Pair<Statistics, List<IntData>>?> { api.sleepApi().getHrList(mac, ms(12, 0, 0), ms(12, 23, 0), it) })

        val night = ms(10, 23, 0)
        val hrv = result<Pair<Statistics, List<IntData>>?> { api.sleepApi().getHrvList(mac, night, ms(11, 7, 0), it) }!!
        // hrv = 30 + i % 20 over 49 rows gives a min of 30, a max of 49 and a sum of 1470 + 416 =
        // 1886.
        assertEquals(Statistics(1886.0 / 49, 49.0, 30.0), hrv.first)
        // Equal start and end still return the single row at that instant, whose temperature is
        // 35.0.
        val temperature = api.sleepApi().let { s -> result<Pair<Statistics, List<lib.linktop.nexring.api.DoubleData>>?> { s.getFingerTemperatureList(mac, night, night, it) } }!!
        assertEquals(35.0, temperature.second.single().value, 0.001)
        val workout = result<Pair<Statistics, List<WorkoutData>>?> { api.sleepApi().getWorkoutData(mac, start, end, it) }!!
        // Only the three rows flagged as workout are returned, with steps 2000, 2100 and 2200 and
        // heart rate 90 each.
        assertEquals(listOf(2000, 2100, 2200), workout.second.map { it.steps })
        assertEquals(Statistics(90.0, 90.0, 90.0), workout.first)

        assertEquals(65, result<List<IntData>?> { api.sleepApi().getStepsList(mac, start, end, it) }!!.size)
        // Night + 1 200 000 ms spans i = 0 to 2 with rr 14, 15 and 16, so both ends of the range
        // are included.
        assertEquals(listOf(14, 15, 16), result<List<IntData>?> { api.sleepApi().getRRList(mac, night, night + 1_200_000, it) }!!.map { it.value })
        assertEquals(setOf(97), result<List<IntData>?> { api.sleepApi().getSpo2List(mac, start, end, it) }!!.map { it.value }.toSet())
        // Battery levels include the charging row; the worn list leaves it out.
        val evening = ms(11, 19, 0)
        assertEquals(listOf(40), result<List<IntData>?> { api.sleepApi().getHistoryBatteryLevelList(mac, evening, evening + 7_200_000, it) }!!.map { it.value })
        assertEquals(1, api.sleepApi().getHistoricalList(mac, evening, evening + 7_200_000, true)!!.size)
        assertEquals(0, api.sleepApi().getHistoricalList(mac, evening, evening + 7_200_000, false)!!.size)
        // A day without rows gives an empty steps list, whereas getHrList gave null.
        assertTrue(result<List<IntData>?> { api.sleepApi().getStepsList(mac, ms(12, 0, 0), ms(12, 23, 0), it) }!!.isEmpty())
        // Low readings are stored as measured.
        val late = ms(11, 21, 0)
        assertEquals(listOf(62), result<List<IntData>?> { api.sleepApi().getSpo2List(mac, late, late + 1_800_000, it) }!!.map { it.value })
        assertEquals(listOf(75), result<Pair<Statistics, List<WorkoutData>>?> { api.sleepApi().getWorkoutData(mac, late, late + 1_800_000, it) }!!.second.map { it.hr })
    }

    @Test
    fun olderDatabaseFilesOpenAtTheCurrentVersion() {
        // Historical columns of version 1; versions 3 to 6 each add the columns listed in added,
        // and from version 2 on SleepDbData also has a nap column.
        val historical = listOf("ts INTEGER NOT NULL PRIMARY KEY", "date TEXT NOT NULL", "btMac TEXT NOT NULL",
            "motion INTEGER NOT NULL", "hr INTEGER NOT NULL", "rawHr TEXT", "hrv INTEGER NOT NULL", "spo2 INTEGER NOT NULL",
            "steps INTEGER NOT NULL", "skinTc REAL NOT NULL")
        val added = mapOf(3 to listOf("rr INTEGER"), 4 to listOf("workout INTEGER"), 5 to listOf("uuid INTEGER", "batteryLevel INTEGER"),
            6 to listOf("batteryStatus INTEGER", "worn INTEGER"))
        // Each round closes the singleton, deletes the file and writes one version's tables by
        // hand, and only then does NexRingDatabase.init open it.
        for (version in 1..6) {
            NexRingDatabase.singleton.close()
            val file = context.getDatabasePath("NexRingDataBase.db")
            context.deleteDatabase(file.name)
            file.parentFile!!.mkdirs()
            android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).apply {
                val columns = historical + (3..version).flatMap { added[it].orEmpty() }
                execSQL("CREATE TABLE Historical (${columns.joinToString()})")
                execSQL("CREATE TABLE SleepDbData (endTs INTEGER NOT NULL PRIMARY KEY, startTs INTEGER NOT NULL, date TEXT NOT NULL, " +
                    "btMac TEXT NOT NULL, duration INTEGER NOT NULL, efficiency REAL NOT NULL, hr REAL NOT NULL, hrv REAL NOT NULL, " +
                    "rr REAL NOT NULL, spo2 REAL, hrDip REAL NOT NULL, sleepStages TEXT NOT NULL" + (if (version >= 2) ", nap INTEGER)" else ")"))
                // Each round inserts one row with ts 1000 · version and hr 60 + version, so every
                // round's row can be told apart.
                execSQL("INSERT INTO Historical (ts, date, btMac, motion, hr, hrv, spo2, steps, skinTc) VALUES (?, 'd', ?, 0, ?, 0, 0, 0, 36.0)",
                    arrayOf(1000L * version, mac, 60 + version))
                execSQL("INSERT INTO SleepDbData VALUES (?, 1, 'd', ?, 1, 0.9, 60.0, 40.0, 15.0, NULL, 0.1, '{\"stage\":[],\"state\":[]}'" +
                    (if (version >= 2) ", 0)" else ")"), arrayOf(2000L * version, mac))
                // Records the file's schema version, which NexRingDatabase.init then finds.
                setVersion(version)
                close()
            }
            NexRingDatabase.init(context)
            val rows = NexRingDatabase.singleton.getHistoricalDao()!!.load(mac)
            assertEquals(listOf(60 + version), rows.map { it.hr })
            // worn was not set on the hand-written row, so it reads null in every round.
            assertNull(rows.single().worn)
            assertEquals(1, NexRingDatabase.singleton.getSleepDataDao()!!.load(mac).size)
            // The file's sleep is the day's long sleep, with or without a nap column.
            assertEquals(60 + version, result<Int?> { api.sleepApi().getRhrII(mac, Calendar.getInstance().apply { timeInMillis = 0 }, it) })
        }
    }
}
