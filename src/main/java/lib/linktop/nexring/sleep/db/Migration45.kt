/*
 * Moves the schema from 4 to 5 by adding nullable uuid and batteryLevel columns to Historical, and
 * existing rows hold NULL in both.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration45 : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `Historical` ADD COLUMN `uuid` INTEGER")
        db.execSQL("ALTER TABLE `Historical` ADD COLUMN `batteryLevel` INTEGER")
    }
}
