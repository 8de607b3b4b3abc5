package club.telvilix.vpn.data

/**
 * Only id, label and host are required. Port defaults to 443 and FEC is off.
 */
data class ServerEndpoint(
    val id: String,
    val label: String,
    val host: String,
    val port: Int = 443,
    val priority: Int = 0,
    val geo: String = "",
    val estimated_rtt_ms: Int = 0,
    /** Выключить постквантовый обмен ключами для этого сервера. */
    val disablePq: Boolean = false,
    /** Включить FEC для этого сервера. */
    val enableFec: Boolean = false,
    /** Избыточность FEC в процентах. */
    val fecRedundancyPercent: Int = 30
)
