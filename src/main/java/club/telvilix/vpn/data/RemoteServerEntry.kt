package club.telvilix.vpn.data

/**
 * Represents a remote VPN server entry.
 */
data class RemoteServerEntry(
    val id: String,
    val alias: String,
    val host: String,
    val city: String,
    val countryCode: String,
    val status: String,
    val free: Boolean,
    val maxUsers: Int,
    val transports: List<String>,
    val version: String,
    val disabledTransports: List<String> = emptyList(),
    val disablePq: Boolean = false,
    val enableFec: Boolean = false,
    val fecRedundancyPercent: Int = 30,
    val loadCpuPct: Double = -1.0,
    val loadNetMbps: Double = 0.0,
    val loadConnCount: Int = -1,
)
