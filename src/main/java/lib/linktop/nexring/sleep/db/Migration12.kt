package lib.linktop.nexring.sleep.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration12 : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing rows get NULL nap, and filters written as "nap != 1" exclude NULL rows.
        db.execSQL("ALTER TABLE `SleepDbData` ADD COLUMN `nap` INTEGER")
    }
}
