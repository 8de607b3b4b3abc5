/*
 * A relay route choice, where address and transport default to empty and port to null.
 */
package club.telvilix.vpn.data

data class RelayRouteOption(
    val id: String,
    val name: String,
    val desc: String,
    val address: String = "",
    val port: Int? = null,
    val transport: String = "",
)
