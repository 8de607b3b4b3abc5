/*
 * A named relay address with an id, where the port defaults to 443.
 */
package club.telvilix.vpn.data

data class RelayEndpoint(
    val id: String,
    val name: String,
    val address: String,
    val port: Int = 443,
)
