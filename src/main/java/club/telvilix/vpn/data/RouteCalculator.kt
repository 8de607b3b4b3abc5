package club.telvilix.vpn.data

/**
 * Routes calculator — determines which traffic goes through the VPN tunnel.
 *
 * Current: full-tunnel mode (all IPv4 traffic routed through VPN).
 */
object RouteCalculator {

    data class Route(val address: String, val prefixLength: Int)

    /**
     * Returns the list of routes that should be sent through the VPN tunnel.
     * Default: 0.0.0.0/0 (full tunnel).
     */
    fun computeRoutes(): List<Route> {
        /**
         * Prefix length zero matches every IPv4 address, so all IPv4 traffic enters the tunnel.
         */
        return listOf(
            Route("0.0.0.0", 0)
        )
    }
}
