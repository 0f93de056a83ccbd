/*
 * Pairs a timestamp with one double-valued measurement.
 */
package lib.linktop.nexring.api

data class DoubleData(val ts: Long, val value: Double)
