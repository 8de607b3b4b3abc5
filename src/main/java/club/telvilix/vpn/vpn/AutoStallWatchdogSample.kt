/*
 * Immutable data-class sample pairing timestamp atMs with down and up values.
 */
package club.telvilix.vpn.vpn

data class Sample(
    val atMs: Long,
    val down: Long,
    val up: Long,
)
