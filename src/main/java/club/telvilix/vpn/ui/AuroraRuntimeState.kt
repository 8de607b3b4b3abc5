/*
 * Immutable state snapshot whose defaults start active with cacheEpoch zero.
 */
package club.telvilix.vpn.ui

data class AuroraRuntimeState(
    val active: Boolean = true,
    val cacheEpoch: Int = 0,
)
