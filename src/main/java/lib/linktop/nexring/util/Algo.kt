/*
 * Loads the nr-algo native library once, then exposes its functions through one shared instance.
 */
package lib.linktop.nexring.util

class Algo {
    companion object {
        init {
            System.loadLibrary("nr-algo")
        }

        val instance = Algo()
    }

    external fun parseHr(hr: Byte, motion: Int, workout: Int): Int
    external fun db(): String
}
