/*
 * Replacement for SQLCipher's SQLiteDatabase (its Android native library cannot load on this JVM):
 * only the members the library calls. Nothing is encrypted; see SupportFactory.
 */
package net.sqlcipher.database

import android.content.Context

class SQLiteDatabase {
    companion object {
        /** SQLCipher loads its native libraries here; this replacement has none to load. */
        @JvmStatic
        fun loadLibs(context: Context) {
        }

        /** The passphrase characters as UTF-8 bytes. */
        @JvmStatic
        fun getBytes(chars: CharArray): ByteArray = String(chars).toByteArray(Charsets.UTF_8)
    }
}
