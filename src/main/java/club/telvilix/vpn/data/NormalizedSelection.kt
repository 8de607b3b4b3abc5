/*
 * Holds a chosen protocol id and route id together as one immutable value.
 */
package club.telvilix.vpn.data

data class NormalizedSelection(
    val protocolId: String,
    val routeId: String,
)
