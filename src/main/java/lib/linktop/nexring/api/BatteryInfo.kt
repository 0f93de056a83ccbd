/*
 * Holds one battery reading: optional voltage, charge level and state code.
 */
package lib.linktop.nexring.api

data class BatteryInfo(val voltage: Int?, val level: Int, val state: Int)
