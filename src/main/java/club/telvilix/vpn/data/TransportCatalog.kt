package club.telvilix.vpn.data

/**
 * The protocols, relay routes and wrappers the app offers, and the rules that turn stored
 * (possibly retired) ids into a pair the app can connect with.
 */
object TransportCatalog {

    private val NO_WRAPPER = listOf("none")

    private val protocols: List<ProtocolOption> = listOf(
        ProtocolOption("auto", "Auto", "Lets the app choose the fastest stable route.", NO_WRAPPER),
        ProtocolOption("quic-obfs", "PRISM Flux", "Reality-obfuscated QUIC carrier.", NO_WRAPPER),
        ProtocolOption("xhttp", "PRISM Air", "Split HTTP over Reality.", NO_WRAPPER),
        ProtocolOption("reality", "PRISM Mirror", "Reality-style TCP mirror path.", NO_WRAPPER),
        ProtocolOption("shadow-tls", "PRISM Shadow", "TLS camouflage over TCP.", NO_WRAPPER),
        ProtocolOption("prism-bolt", "PRISM Bolt", "Maximum throughput.", NO_WRAPPER),
        ProtocolOption("prism-ssh", "PRISM Shell", "SSH-framed tunnel.", NO_WRAPPER),
    )

    /** Relay routes: "off" connects directly; "sc-strict" goes through the block-bypass relay. */
    val routes: List<RelayRouteOption> = listOf(
        RelayRouteOption("off", "Direct", "Connects straight to the server."),
        RelayRouteOption("sc-strict", "Block bypass", "Relays the connection when direct VPN is blocked."),
    )

    /** Relay endpoints of the retired RedShield routes; no route offers them any more. */
    val redShieldEndpoints: List<RelayEndpoint> = emptyList()

    /** Transport order for "auto" sent by the server catalogue; null means the built-in order. */
    @Volatile
    var remoteAutoChain: List<String>? = null
        private set

    fun setRemoteAutoChain(chain: List<String>?) {
        remoteAutoChain = chain?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
    }

    fun protocol(id: String): ProtocolOption = protocols.firstOrNull { it.id == id } ?: protocols.first()

    fun route(id: String): RelayRouteOption = routes.firstOrNull { it.id == id } ?: routes.first()

    fun isLegacyRedShieldRoute(routeId: String): Boolean =
        routeId == "redshield" || routeId.startsWith("redshield-") || routeId.startsWith("red-shield")

    /** The relay route carries its own transport, so only "auto" runs over it. */
    fun availableProtocols(routeId: String): List<ProtocolOption> =
        if (normalizeRoute(routeId) == "off") protocols else protocols.filter { it.id == "auto" }

    /** Maps stored ids (retired ones included) to a protocol/route pair that can be used together. */
    fun normalizeSelections(protocolId: String, routeId: String): NormalizedSelection {
        val route = normalizeRoute(routeId)
        val protocol = VpnPrefs.normalizeStoredProtocolId(protocolId).ifBlank { "auto" }
        val available = availableProtocols(route)
        return NormalizedSelection(
            protocolId = if (available.any { it.id == protocol }) protocol else "auto",
            routeId = route,
        )
    }

    /** The wrapper if the protocol runs on it, else the protocol's first wrapper. */
    fun normalizeWrapper(protocolId: String, routeId: String, wrapperId: String): String {
        val supported = protocol(normalizeSelections(protocolId, routeId).protocolId).supportedWrappers
        return wrapperId.takeIf { it in supported } ?: supported.first()
    }

    private fun normalizeRoute(routeId: String): String {
        val id = VpnPrefs.normalizeStoredRouteId(routeId.trim())
        return if (isLegacyRedShieldRoute(id) || routes.none { it.id == id }) "off" else id
    }
}
