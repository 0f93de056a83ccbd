/*
 * Holds one process-wide ring manager. init prepares NexRingDatabase and creates the manager.
 * destroy closes the database, clears pending main-thread callbacks and drops the manager.
 */
package lib.linktop.nexring.api

import android.content.Context

import lib.linktop.nexring.MainThread
import lib.linktop.nexring.sleep.db.NexRingDatabase

object NexRingManager {

    private var api: lib.linktop.nexring.NexRingManager? = null

    fun init(context: Context) {
        NexRingDatabase.init(context)
        api = lib.linktop.nexring.NexRingManager(context)
    }

    fun destroy() {
        NexRingDatabase.destroy()
        MainThread.getMainHandler().removeCallbacksAndMessages(null)
        api = null
    }

    /**
     * The !! throws NullPointerException if this is called before init or after destroy.
     */
    @Synchronized
    fun get(): NexRingManagerApi = api!!
}
