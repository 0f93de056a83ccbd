/*
 * Upgrades the database from version 6 to 7 by building each table again under a _new name,
 * copying every row into it, dropping the old table and renaming the new one into its place.
 * Historical and SleepDbData go through the same four steps, one table after the other. The
 * columns and keys that result equal those of NexRingDatabase_Impl's createAllTables, which its
 * schema check compares against.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration67 : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The keys gain btMac, so both tables are rebuilt and their rows copied over.
        db.execSQL("CREATE TABLE `Historical_new` (`ts` INTEGER NOT NULL, `date` TEXT NOT NULL, `btMac` TEXT NOT NULL, `motion` INTEGER NOT NULL, `hr` INTEGER NOT NULL, `rawHr` TEXT, `hrv` INTEGER NOT NULL, `spo2` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `skinTc` REAL NOT NULL, `rr` INTEGER, `workout` INTEGER, `uuid` INTEGER, `batteryLevel` INTEGER, `batteryStatus` INTEGER, `worn` INTEGER, PRIMARY KEY(`ts`, `btMac`))")
        // Columns are matched by position, and the SELECT needs every listed column, btMac
        // included, in the version-6 table. A (ts, btMac) pair that repeats breaks the new primary
        // key and makes the statement fail.
        db.execSQL("INSERT INTO `Historical_new` (`ts`, `date`, `btMac`, `motion`, `hr`, `rawHr`, `hrv`, `spo2`, `steps`, `skinTc`, `rr`, `workout`, `uuid`, `batteryLevel`, `batteryStatus`, `worn`) SELECT `ts`, `date`, `btMac`, `motion`, `hr`, `rawHr`, `hrv`, `spo2`, `steps`, `skinTc`, `rr`, `workout`, `uuid`, `batteryLevel`, `batteryStatus`, `worn` FROM `Historical`")
        db.execSQL("DROP TABLE `Historical`")
        // The drop has to come first, since the rename needs the name free.
        db.execSQL("ALTER TABLE `Historical_new` RENAME TO `Historical`")
        db.execSQL("CREATE TABLE `SleepDbData_new` (`endTs` INTEGER NOT NULL, `startTs` INTEGER NOT NULL, `date` TEXT NOT NULL, `btMac` TEXT NOT NULL, `duration` INTEGER NOT NULL, `efficiency` REAL NOT NULL, `hr` REAL NOT NULL, `hrv` REAL NOT NULL, `rr` REAL NOT NULL, `spo2` REAL, `hrDip` REAL NOT NULL, `sleepStages` TEXT NOT NULL, `nap` INTEGER, PRIMARY KEY(`endTs`, `btMac`))")
        // Here each (endTs, btMac) pair among the copied rows must be unique, or the insert fails.
        db.execSQL("INSERT INTO `SleepDbData_new` (`endTs`, `startTs`, `date`, `btMac`, `duration`, `efficiency`, `hr`, `hrv`, `rr`, `spo2`, `hrDip`, `sleepStages`, `nap`) SELECT `endTs`, `startTs`, `date`, `btMac`, `duration`, `efficiency`, `hr`, `hrv`, `rr`, `spo2`, `hrDip`, `sleepStages`, `nap` FROM `SleepDbData`")
        db.execSQL("DROP TABLE `SleepDbData`")
        db.execSQL("ALTER TABLE `SleepDbData_new` RENAME TO `SleepDbData`")
    }
}
