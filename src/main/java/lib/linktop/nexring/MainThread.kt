/*
 * Wraps one Handler bound to the main Looper, so any thread can post, delay or cancel Runnables
 * onto the main thread.
 */
package lib.linktop.nexring

import android.os.Handler
import android.os.Looper

object MainThread {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getMainHandler(): Handler {
        return mainHandler
    }

    fun post(r: Runnable): Boolean {
        return mainHandler.post(r)
    }

    fun postDelayed(r: Runnable, delayMillis: Long): Boolean {
        return mainHandler.postDelayed(r, delayMillis)
    }

    /**
     * Uses a fixed 100 ms delay, and the same Runnable passed to removeCallbacks cancels it before
     * it runs.
     */
    fun postWithDefaultDelay(runnable: Runnable): Boolean {
        return postDelayed(runnable, 100)
    }

    fun removeCallbacks(r: Runnable) {
        mainHandler.removeCallbacks(r)
    }
}
