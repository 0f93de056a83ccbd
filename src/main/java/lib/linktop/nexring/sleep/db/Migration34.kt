/*
 * Moves the schema from 3 to 4 by adding a nullable workout column; existing rows read NULL, which
 * the workout == 1 filters exclude.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration34 : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `Historical` ADD COLUMN `workout` INTEGER")
    }
}
