/*
 * Builds a Room database builder backed by SQLCipher. It loads the native libraries first, then
 * uses the string from Algo.instance.db() as the passphrase bytes.
 */
package lib.linktop.nexring.util

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

fun <T: RoomDatabase> Context.encryptedDatabaseBuilder(klass: Class<T>, name: String)
: RoomDatabase.Builder<T> {
    SQLiteDatabase.loadLibs(this)
    val passphrase = SQLiteDatabase.getBytes(Algo.instance.db().toCharArray())
    val factory = SupportFactory(passphrase)
    return Room.databaseBuilder(this, klass, name)
        .openHelperFactory(factory)
}
