/*
 * Immutable data class holding five string identifiers, compared by value across all fields.
 */
package club.telvilix.vpn.data

data class ResolvedTransport(
    val protocolId: String,
    val routeId: String,
    val baseTransport: String,
    val wrapperId: String,
    val transportId: String
)
