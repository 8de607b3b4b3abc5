package club.telvilix.vpn.data

private const val CATALOG_URL = "https://catalog.example:7443/api/servers.json"
/**
 * Five minutes: 300_000 ms.
 */
private const val REFRESH_INTERVAL_MS = 300_000L
private const val REMOTE_CATALOG_ENABLED = true
private const val TAG = "RemoteServerCatalog"

// Bundled fallback catalog used when no remote copy is available.
private val DEFAULT_TRANSPORTS =
    listOf("xhttp", "reality", "prism-bolt", "shadow-tls", "quic-obfs")

/**
 * Every fallback entry is marked online and shares the same transports list.
 */
internal val BUNDLED_FALLBACK: List<RemoteServerEntry> = listOf(
    fallbackServer("nl2", "203.0.113.1", "Amsterdam", "NL"),
    fallbackServer("de1", "203.0.113.2", "Frankfurt", "DE"),
    fallbackServer("de2", "203.0.113.3", "Dusseldorf", "DE"),
    fallbackServer("de-fra-free", "203.0.113.4", "Frankfurt", "DE", free = true),
    fallbackServer("fi-hel-opus1", "203.0.113.5", "Helsinki", "FI"),
    fallbackServer("us1", "203.0.113.6", "Ashburn", "US"),
    fallbackServer("us2", "203.0.113.7", "Seattle", "US"),
    fallbackServer("sg1", "203.0.113.8", "Singapore", "SG"),
    fallbackServer("wdc", "203.0.113.9", "Washington DC", "US"),
    fallbackServer("uk1", "203.0.113.10", "London", "GB"),
)

/**
 * name copies id, tierMin is fixed at 50, dest is empty, and free defaults to false.
 */
private fun fallbackServer(
    id: String,
    host: String,
    city: String,
    cc: String,
    free: Boolean = false,
): RemoteServerEntry =
    RemoteServerEntry(
        id = id,
        name = id,
        host = host,
        city = city,
        countryCode = cc,
        status = "online",
        free = free,
        tierMin = 50,
        transports = DEFAULT_TRANSPORTS,
        dest = "",
    )
