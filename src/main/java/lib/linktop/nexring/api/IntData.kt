/*
 * Pairs one Int value with its Long timestamp ts.
 */
package lib.linktop.nexring.api

data class IntData(
    val ts: Long,
    val value: Int
)
