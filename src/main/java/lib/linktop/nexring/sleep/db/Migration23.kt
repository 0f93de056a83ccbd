/*
 * Moves the schema from 2 to 3 by adding a nullable rr column to Historical, so existing rows hold
 * NULL.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration23 : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `Historical` ADD COLUMN `rr` INTEGER")
    }
}
