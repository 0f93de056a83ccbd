package lib.linktop.nexring.sleep.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration12 : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing rows get NULL nap, which the "nap IS NOT 1" filter keeps.
        db.execSQL("ALTER TABLE `SleepDbData` ADD COLUMN `nap` INTEGER")
    }
}
