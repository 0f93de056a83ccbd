/*
 * Moves the schema from 5 to 6 by adding batteryStatus and worn; the NULL these hold in existing
 * rows passes the IS NOT 1 and IS NOT 0 filters.
 */
package lib.linktop.nexring.sleep.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration56 : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `Historical` ADD COLUMN `batteryStatus` INTEGER")
        db.execSQL("ALTER TABLE `Historical` ADD COLUMN `worn` INTEGER")
    }
}
