/*
 * Declares the OTA contract: upgrade from a file path or content URI, then reboot.
 */
package lib.linktop.nexring.api

import android.net.Uri

interface UpgradeApi {
    fun upgrade(
        filePath: String?,
        fileStreamUri: Uri?,
        result: ((result: UpgradeResult) -> Unit)?
    )

    fun reboot()
}
