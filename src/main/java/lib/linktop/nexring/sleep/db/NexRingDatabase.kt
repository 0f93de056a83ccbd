/*
 * Holds one process-wide Room database for Historical and SleepDbData rows. init builds it with an
 * encrypted builder and the listed migrations. init must run before singleton is read, because
 * singleton otherwise throws on the null reference, and destroy closes the database and clears
 * that reference.
 */
package lib.linktop.nexring.sleep.db

import android.content.Context

import androidx.room.Database
import androidx.room.RoomDatabase

import lib.linktop.nexring.util.encryptedDatabaseBuilder

@Database(entities = [Historical::class, SleepDbData::class], version = 7, exportSchema = false)
abstract class NexRingDatabase : RoomDatabase() {

    companion object {
        private const val DB_NAME = "NexRingDataBase.db"

        val singleton
            get() = appDatabase!!

        private var appDatabase: NexRingDatabase? = null

        fun init(context: Context) {
            // allowMainThreadQueries lets the blocking DAO methods run on the UI thread, since
            // none of them is a suspend function.
            appDatabase = context.encryptedDatabaseBuilder(
                NexRingDatabase::class.java,
                DB_NAME
            ).allowMainThreadQueries()
                .addMigrations(
                    Migration12(),
                    Migration23(),
                    Migration34(),
                    Migration45(),
                    Migration56(),
                    Migration67()
                )
                .build()
        }

        /**
         * Closes the database and drops the reference, and singleton fails until init runs again.
         */
        fun destroy() {
            appDatabase?.close()
            appDatabase = null
        }
    }

    abstract fun getSleepDataDao(): SleepDataDao?
    abstract fun getHistoricalDao(): HistoricalDao?
}
