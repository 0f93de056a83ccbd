/*
 * Replacement for the OEM licence crypto. It holds no key and always refuses: decrypt returns null,
 * so OEM authentication ends in its refusal code.
 */
package lib.smart.oem

import android.content.Context

object OemAuth {
    fun decrypt(context: Context, oemName: ByteArray, challenge: ByteArray, code: ByteArray): ByteArray? = null
}
